/*
 * Account screen built on a ViewPager of account pages. The launching intent may carry a bundle
 * under BUNDLE_KEY with a starting page and a logout reason; only a KICK_OUT reason shows a
 * blocking dialog. Each onResume asks the SDK about app version support, and an UNSUPPORTED result
 * forwards to AppVersionSupportActivity with the archived info, then closes this screen. Back
 * presses walk the pager one page toward the starting page and finish only once there. Every
 * activity this screen starts passes through LinkifyHelper first.
 */
package com.elmevel.tendsecure.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.TextView;

import com.renriza.mobilesdk.AppVersionInfo;
import com.renriza.mobilesdk.AppVersionSupportInfo;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.UtilManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.AccountPagerAdapter;
import com.elmevel.tendsecure.util.LinkifyHelper;

public class AccountActivity extends BaseFragmentActivity {

    /**
     * Keys read from the bundle that the launching intent stores under BUNDLE_KEY.
     */
    public static final String LOGOUT_REASON_KEY = "logOutKey";
    public static final String BUNDLE_KEY = "bundle";
    public static final String INITIAL_PAGE_KEY = "initialPage";

    private ViewPager mViewPager;
    /**
     * Page 1 is used when no bundle is passed; it is also the page loginPage jumps to.
     */
    private int mInitialPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Must run before setViewPagerAdapter so mInitialPage is set before setCurrentItem uses
        // it; this may also show the kick-out dialog during onCreate.
        getPassedIntent();

        // initViews must come first, since setViewPagerAdapter uses mViewPager.
        initViews();
        setViewPagerAdapter();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a version that becomes unsupported while the app is in the
        // background is still caught; a failed check is ignored and the user stays here.
        final UtilManager utilManager = UtilManager.getInstance();
        utilManager.retrieveAppVersionSupport(null, new UtilManager.OnAppVersionSupportRetrievalFinishedListener() {
            @Override
            public void onAppVersionSupportRetrievalSucceeded(AppVersionSupportInfo appVersionSupportInfo) {
                AccountActivity.this.checkVersionSupport(appVersionSupportInfo);
            }

            @Override
            public void onAppVersionSupportRetrievalFailed(int errorCode, ErrorResponse errorResponse) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request 1 closes this screen whatever the resultCode is.
        super.onActivityResult(requestCode, resultCode, data);
        // request code 1: login
        if (requestCode == 1) {
            this.finish();
        }
    }

    public void getPassedIntent() {
        Bundle bundle = getIntent().getBundleExtra(BUNDLE_KEY);
        if (bundle == null) return;

        // Bundle.getInt returns 0 for a missing key, so a bundle without INITIAL_PAGE_KEY starts
        // on page 0, not the default 1.
        setInitialPage(bundle.getInt(INITIAL_PAGE_KEY));

        AuthenticationManager.LogoutReason reason =
                (AuthenticationManager.LogoutReason) bundle.getSerializable(LOGOUT_REASON_KEY);
        // Only KICK_OUT shows a dialog here; other reasons are read but not shown, even though
        // getLogOutMsg has text for them.
        if (reason != null && reason == AuthenticationManager.LogoutReason.KICK_OUT) {
            buildAlert(reason);
        }
    }

    public void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.activity_account_view_pager);
    }

    public void setViewPagerAdapter() {
        AccountPagerAdapter accountPagerAdapter = new AccountPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(accountPagerAdapter);
        // Keeps two pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setCurrentItem(mInitialPage);
    }

    public void setInitialPage(int initialPage) {
        mInitialPage = initialPage;
    }

    public void nextPage() {
        // The bound is the number of page views currently attached to the pager, not the adapter's
        // page count.
        if (mViewPager.getCurrentItem() < mViewPager.getChildCount()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    public void previousPage() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    public void loginPage() {
        // Jumps to page 1 only once the pager has at least one child view attached.
        if (mViewPager.getChildCount() > 0) {
            mViewPager.setCurrentItem(1, true);
        }
    }

    @Override
    public void onBackPressed() {
        handleViewPagerBackPressed();
    }

    /**
     * Moves one step toward mInitialPage and finishes only on it; with an initial page of 1, back
     * on page 2 goes to 1, back on page 0 goes to 1, and back on page 1 finishes.
     */
    public void handleViewPagerBackPressed() {
        if (mViewPager.getCurrentItem() == mInitialPage) {
            finish();
        } else if (mViewPager.getCurrentItem() > mInitialPage) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * get the string for the logOut reason.
     */
    public String getLogOutMsg(AuthenticationManager.LogoutReason reason){
        String msg = getString(R.string.dialog_logged_out_msg);
        if(reason != null){
            switch (reason) {
                case KICK_OUT:
                    msg = getString(R.string.dialog_kick_out_alert_msg);
                    break;
                case CONNECTION_LOST:
                    msg = getString(R.string.error_server_connection_lost);
                    break;
                default:
                    msg = reason.toString();
                    break;
            }
        }
        return msg;
    }

    /**
     * Show the alert dialog based on the LogOut Reason
     */
    public void buildAlert(AuthenticationManager.LogoutReason logoutReason){
        // Not cancellable, so the OK button is the only way to dismiss it; the message is centred
        // after show() because the message view exists only once the dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_kick_out_alert_title)
                .setMessage(getLogOutMsg(logoutReason))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_txt), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.show();
        TextView messageText = (TextView)alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    //region Check App Version Support
    private void checkVersionSupport(final AppVersionSupportInfo appVersionSupportInfo) {
        // Nothing happens for null info, a null current version, or any status other than
        // UNSUPPORTED.
        if(appVersionSupportInfo == null) {
            return;
        }

        AppVersionInfo currentVersion = appVersionSupportInfo.getCurrentVersion();

        if(currentVersion == null) {
            return;
        }

        switch(currentVersion.getStatus()) {
            case UNSUPPORTED: {
                final String appVersionSupportInfoArchivedString = appVersionSupportInfo.archivedString();
                // Without an archived string there is nothing to pass on, so the user stays on
                // this screen.
                if(appVersionSupportInfoArchivedString == null) {
                    return;
                }

                final Intent intent = new Intent(this, AppVersionSupportActivity.class);
                intent.putExtra("appVersionSupportInfo", appVersionSupportInfoArchivedString);
                startActivity(intent);
                // Finishing means back won't return to the account pages from the
                // unsupported-version screen.
                this.finish();
                break;
            }
            default: {
                break;
            }
        }
    }
    //endregion

    @Override
    public void startActivity(Intent intent) {
        // check if the intent comes from a custom scheme
        Intent newIntent = LinkifyHelper.getNewIntentIfFromCustomScheme(this, intent);

        // if we have new intent, start this new intent
        if (newIntent != null) {
            // Every startActivity call from this activity, including the redirect in
            // checkVersionSupport, goes through this override.
            super.startActivity(newIntent);
        } else {
            // otherwise start the original intent
            super.startActivity(intent);
        }
    }
}
