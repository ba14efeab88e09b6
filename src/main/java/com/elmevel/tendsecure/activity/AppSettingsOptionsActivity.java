/*
 * Hosts a single settings screen picked by the integer MODE inside the bundle stored under
 * BUNDLE_KEY in the launching intent. A custom action bar supplies a title view that fragments can
 * set through setTitle, and a back arrow that behaves like system back. Each chosen fragment
 * replaces R.id.container and is added to the back stack. Back pops only while more than one entry
 * exists, so the first screen is never popped off to leave an empty container; the activity
 * finishes instead.
 */
package com.elmevel.tendsecure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.AppSettingsUI.AdvancedAppSettingsFragment;
import com.elmevel.tendsecure.fragment.AppSettingsUI.AppSettingsBaseFragment;
import com.elmevel.tendsecure.fragment.AppSettingsUI.ChangeEmailFragment;
import com.elmevel.tendsecure.fragment.AppSettingsUI.ChangePasswordFragment;
import com.elmevel.tendsecure.fragment.AppSettingsUI.HelpFragment;
import com.elmevel.tendsecure.fragment.AppSettingsUI.LegalInfoSupportFragment;
import com.elmevel.tendsecure.fragment.AppSettingsUI.ProductSupportSelectionFragment;
import com.elmevel.tendsecure.fragment.AppSettingsUI.TimeDisplaySelectionFragment;
import com.elmevel.tendsecure.util.Utils;

public class AppSettingsOptionsActivity extends BaseFragmentActivity implements View.OnClickListener{

    // Tag fragment's with these constants
    public static final int CHANGE_EMAIL_MODE = 1;
    /**
     * Mode values must match what launchers put under MODE; showFragment maps each one to its
     * fragment.
     */
    public static final int CHANGE_PASSWORD_MODE = 2;
    // set the format for time in camera is selected here.
    public static final int TIME_DISPLAY_SELECT = 3;
    public static final int ADVANCED_SETTINGS_MODE = 4;
    public static final int HELP_MODE = 5;
    public static final int PRODUCT_SUPPORT_SELECT = 6;
    public static final int LEGAL_INFO_SELECT = 7;

    public static final String MODE = "mode";

    public static final String BUNDLE_KEY = "ACCOUNT_OPTION";

    private TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings_options);

        initActionBar(getSupportActionBar());
        // Only on first creation; after a recreation the fragment manager restores the existing
        // fragment, and showing it again would add a second copy.
        if (savedInstanceState == null) getPassedIntent();

    }

    /**
     * Retrieve The passed args
     */
    public void getPassedIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra(BUNDLE_KEY);
        if (bundle == null) return;
        // A missing MODE reads as 0, which matches no case, so showFragment adds nothing and the
        // container stays empty.
        showFragment(bundle.getInt(MODE));

    }



    // * region * action bar // *******************************************************************************************

    public void initActionBar(ActionBar actionBar) {
        // With no action bar, mTitleTextView stays null and setTitle does nothing.
        if (actionBar != null) {
            Utils.setActionbarSettings(actionBar);
            View v = actionBar.getCustomView();
            mTitleTextView = (TextView) v.findViewById(R.id.custom_action_bar_title);
            TextView backButton = (TextView) v.findViewById(R.id.actionbar_back_arrow);
            backButton.setOnClickListener(this);
        }
    }

    public void setTitle(String title) {
        // Titles set before initActionBar has found the title view are silently dropped.
        if (mTitleTextView != null) mTitleTextView.setText(title);
    }

    // * endregion * action bar // *******************************************************************************************

    /**
     * Show the fragment for the given mode
     */
    public void showFragment(int mode){
        AppSettingsBaseFragment fragment = null;
        switch(mode){
            case CHANGE_EMAIL_MODE:
                fragment = new ChangeEmailFragment();
                break;
            case CHANGE_PASSWORD_MODE:
                fragment = new ChangePasswordFragment();
                break;
            case TIME_DISPLAY_SELECT:
                fragment = new TimeDisplaySelectionFragment();
                break;
            case ADVANCED_SETTINGS_MODE:
                fragment = new AdvancedAppSettingsFragment();
                break;
            case HELP_MODE:
                fragment = new HelpFragment();
                break;
            case PRODUCT_SUPPORT_SELECT:
                fragment = new ProductSupportSelectionFragment();
                break;
            case LEGAL_INFO_SELECT:
                fragment = new LegalInfoSupportFragment();
                break;
            default:
                // An unknown mode returns before the transaction, leaving the container and back
                // stack unchanged.
                return;
        }

        // Even the first fragment is added to the back stack, which is why onBackPressed pops only
        // when the count is above 1.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        // For example, with a second screen pushed on top of the first the count is 2, so back
        // pops to the first; with a count of 1, back finishes.
        if(fragmentManager.getBackStackEntryCount() > 1){
            fragmentManager.popBackStack();
        }else{
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The action bar arrow uses the same path as system back, so it pops or finishes by
            // the same rule.
            case R.id.actionbar_back_arrow:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
