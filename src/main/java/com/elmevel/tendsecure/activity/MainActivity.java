/*
 * Hosts the main signed-in screen: a three-page pager (camera list, events, settings) driven by
 * custom tabs, plus app-version alerts, tutorials, logout and connection analytics. onCreate binds
 * views, checks the login, reads the launching intent's "bundle" extra, builds the pager and
 * requests firmware info for the user's own devices. The deep-link and notification fields that
 * getPassedIntent fills are read once by setupViewPagerAdapter, so getPassedIntent must run before
 * initViews. Each onResume re-registers with EventBus, rechecks the login, fetches version support
 * info for checkVersionSupport and refreshes the email badge. A logout passes through logout(),
 * which is guarded by the static logoutSem flag, and ends in onLogoutSucceeded.
 */
package com.elmevel.tendsecure.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renriza.mobilesdk.AppVersionInfo;
import com.renriza.mobilesdk.AppVersionSupportInfo;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.ISO8601DateFormat;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.ParseUtils;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.UtilManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.MainActivityPagerAdapter;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.events.main.MAOnEventFullScreenMode;
import com.elmevel.tendsecure.fragment.CameraControlsUI.OverlayHelpDialogFragment;
import com.elmevel.tendsecure.fragment.MainPageUI.AppSettingsFragment;
import com.elmevel.tendsecure.fragment.MainPageUI.EventsFragment;
import com.elmevel.tendsecure.fragment.MainPageUI.MainCameraListFragment;
import com.elmevel.tendsecure.fragment.Tutorials.TutorialFragment;
import com.elmevel.tendsecure.listener.TutorialFragmentDismissListener;
import com.elmevel.tendsecure.util.AppRatingTracker;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.MainViewPager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives tutorial dismissals, help-overlay closes, firmware results, logout completion and
 * connection changes through the implemented listener interfaces. The logout and connection
 * listeners are attached to AuthenticationManager only in checkLoginStatus, and only while the
 * user is logged in.
 */
public class MainActivity extends AppCompatActivity implements
        OverlayHelpDialogFragment.OverlayHelpDialogCloseListener,
        TutorialFragmentDismissListener,
        DevicesManager.FirmwareInfoListener,
        AuthenticationManager.OnLogoutFinishedListener,
        AuthenticationManager.ConnectionChangeListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Pager and tab index of the settings page, which is the third fragment added in
     * setupViewPagerAdapter. reloadSettings and the email badge in checkEmailVerification both
     * depend on this index.
     */
    public static final int ACTIVITY_ICON_SETTINGS_POSITION = 2;
    @BindView(R.id.viewpager)
    MainViewPager mViewPager;
    @BindView(R.id.sliding_tabs)
    TabLayout mTabLayout;
    /**
     * Posted 1500 ms after tutorial page 1 is dismissed, so that the no-argument showTutorialPage
     * can move on to page 2. onDestroy removes it so that it cannot run after the activity is
     * gone.
     */
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            showTutorialPage();
        }
    };
    /**
     * Created while the activity is being constructed on the main thread, so the delayed tutorial
     * runnable also runs on the UI thread.
     */
    private Handler tutorialHandler = new Handler();
    private MainActivityPagerAdapter pagerAdapter;
    /**
     * Kept as a field so that onActivityResult can tell the camera list which device was removed.
     */
    private MainCameraListFragment mLiveStreamFrag;

    /**
     * Static, so it is shared by every instance of this activity. logout() sets it to stop a
     * second logout request while one is pending, and onResume clears it again.
     */
    private static boolean logoutSem = false;
    /**
     * Key of the boolean in the intent bundle that marks a motion-event notification.
     */
    public static final String MOTION_EVENTS_KEY = "events";
    /**
     * True only when the bundle carries the motion flag and the notification alias contains the
     * logged-in username in lower case. onResume consumes it once by jumping to the events page.
     */
    private boolean isMotionDetected;
    /**
     * Set when onResume jumps to the events page. The next tab selection clears it instead of
     * detaching and reattaching the settings fragment.
     */
    private boolean recreateFragment;
    /**
     * The launching intent's "bundle" extra, which may be null. It is passed unchanged as the
     * EventsFragment arguments.
     */
    private Bundle mBundle;
    private String deepLinkAction;
    private String deepLinkDeviceId;
    private String deviceAliasFromNotification;

    /**
     * Wall-clock time in milliseconds at which the connection was lost. Both reconnection
     * callbacks measure their duration from it and then reset it to 0.
     */
    private long reconnectionStartTime = 0;

    @BindView(R.id.app_bar_view_group)
    AppBarLayout appBarViewGroup;

    /**
     * Both result codes are matched in onActivityResult on resultCode alone; the requestCode is
     * not checked.
     */
    public static final int ACTIVITY_RESULT_CODE_TIME_DISPLAY_CHANGE_SUCCESS = 6;
    public static final int ACTIVITY_RESULT_CODE_DEVICE_DELETED_SUCCESS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must be bound before initViews, hideTabLayout or the badge code touch mPagerView,
        // mTabLayout or appBarViewGroup.
        ButterKnife.bind(this);
        // Runs first, so a missing session starts a logout before any UI is built.
        checkLoginStatus();
        // Must precede initViews, because setupViewPagerAdapter reads the deep-link and
        // notification fields that this call fills.
        getPassedIntent();
        initViews();
        retrieveFirmwareInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume can run many times, but unregistering only happens in onDestroy, so this guard
        // avoids registering the same subscriber twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // Rechecks the session on every resume, so a session that ended while the activity was
        // paused starts a logout here.
        checkLoginStatus();

        // Consumes the motion flag only once. Page 1 is the events page, and recreateFragment
        // makes the tab selection this triggers skip the settings reload.
        if(isMotionDetected){
            recreateFragment = true;
            isMotionDetected = false;
            mViewPager.setCurrentItem(1);
        }

        // Version support is fetched on every resume. checkVersionSupport decides from stored
        // display info whether anything is shown, and a failed fetch is ignored.
        UtilManager.getInstance().retrieveAppVersionSupport(null, new UtilManager.OnAppVersionSupportRetrievalFinishedListener() {
            @Override
            public void onAppVersionSupportRetrievalSucceeded(final AppVersionSupportInfo info) {
                checkVersionSupport(info);
            }

            @Override
            public void onAppVersionSupportRetrievalFailed(int errorCode, ErrorResponse errorResponse) {
            }
        });

        // Clears the logout guard after this resume's login check. A later logout() call, for
        // example from onStop, can therefore start a new logout.
        logoutSem = false;

        // Passing true makes the background task sleep 1200 ms before onPostExecute measures the
        // settings tab view to place the badge.
        checkEmailVerification(true);
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity as logout listener, so a logout finishing after destruction does
        // not call onLogoutSucceeded on it.
        AuthenticationManager mgr = AuthenticationManager.getInstance();
        if (mgr != null)
            mgr.setLogoutListener(null);

        // Balances the registration made in onResume.
        EventBus.getDefault().unregister(this);
        // Drops a pending delayed tutorial page so it cannot open a fragment after destruction.
        if (tutorialHandler != null)
            tutorialHandler.removeCallbacks(tutorialRunnable);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a device is deleted, the camera list is told its alias, which is taken from the
        // "deviceAlias" extra or is null when no data came back.
        if (resultCode == ACTIVITY_RESULT_CODE_DEVICE_DELETED_SUCCESS) {
            if (mLiveStreamFrag != null) {
                String alias = (data != null)? data.getStringExtra("deviceAlias"):null;
                mLiveStreamFrag.onDeviceRemoved(alias);
            }
        } else if (resultCode == ACTIVITY_RESULT_CODE_TIME_DISPLAY_CHANGE_SUCCESS) {
            // After the time display setting changes, the events page is reloaded so that it is
            // rendered again with the new setting.
            reloadEventsPage();
        }
    }

    @Override
    public void onBackPressed() {
        // get current fragment
        MainActivityPagerAdapter adapter = (MainActivityPagerAdapter) mViewPager.getAdapter();
        // getItem returns the fragment that the adapter holds for the current position. When the
        // events page is current, back goes first to its web content.
        Fragment frag = adapter.getItem(mViewPager.getCurrentItem());

        if (frag instanceof EventsFragment) {
            handleWebViewBackPressed((EventsFragment) frag);
        } else {
            handleViewPagerBackPressed();
        }
    }

    /**
     * Shows the next unseen of tutorial pages 1 and 2, but only while the camera list (page 0) is
     * the current page.
     */
    public void showTutorialPage() {
        if (mViewPager == null || mViewPager.getCurrentItem() != 0)
            return;

        // Show page 1 tutorial if not shown yet, else show page 2
        int tutPage = ((!isTutorialShown(1))? 1 : 2);
        // For example: if page 1 has not been shown, tutPage is 1 and it is shown. If page 1 has
        // been shown, tutPage is 2 and page 2 is shown only if it is still unseen. If both have
        // been shown, nothing happens.
        if (!isTutorialShown(tutPage)) {
            // Any exception from building or committing the transaction is swallowed, so in that
            // case the tutorial is simply not shown.
            try {
                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                TutorialFragment tutFrag = TutorialFragment.newInstance(tutPage, null);
                if (tutFrag != null) {
                    tutFrag.setTutorialFragmentDismissListener(this);
                    // Places the tutorial in the activity's root content container under the tag
                    // "TutorialFragment", over the pager. Its dismissal comes back through
                    // onTutorialFragmentDismissed.
                    tx.replace(android.R.id.content, tutFrag, "TutorialFragment");
                    tx.commit();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Shows exactly the requested tutorial page, with basePosition passed in its arguments under
     * "basePosition". It uses the same page-0 and already-shown guards as the no-argument version.
     */
    public void showTutorialPage(int tutorialPageNumber, int basePosition) {
        if (mViewPager == null || mViewPager.getCurrentItem() != 0)
            return;

        if (!isTutorialShown(tutorialPageNumber)) {
            try {
                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putInt("basePosition", basePosition);
                TutorialFragment tutFrag = TutorialFragment.newInstance(tutorialPageNumber, args);
                if (tutFrag != null) {
                    tutFrag.setTutorialFragmentDismissListener(this);
                    tx.replace(android.R.id.content, tutFrag, "TutorialFragment");
                    tx.commit();
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Check whether the user is supported to use the app at its current state.  If not, we need
     * to show an alert letting them know.
     */
    private void checkVersionSupport(final AppVersionSupportInfo info) {
        // Nothing is shown unless both the info and its current-version entry are present.
        if (info == null) return;
        AppVersionInfo curAppVersionInfo = info.getCurrentVersion();
        if (curAppVersionInfo == null) return;
        final AppVersionInfo.Status status = curAppVersionInfo.getStatus();

        // The throttling in shouldShowAppSupportInfo runs before any dialog is built.
        final boolean shouldShow = shouldShowAppSupportInfo(status);
        if (!shouldShow) return;

        // Whether the device OS meets the new version's minimum, and the store link of the new version
        boolean upgradeOS = true;
        Uri appStoreUri = null;
        final String minOsVersion;
        // When no new version is described, upgradeOS stays true, minOsVersion is null and there
        // is no store link.
        final AppVersionInfo nAppVersionInfo = info.getNewVersion();
        if (nAppVersionInfo != null) {
            minOsVersion = nAppVersionInfo.getMinOsVersion();
            if (minOsVersion != null && !minOsVersion.isEmpty()) {
                // Only a LESS result from comparing the device's OS release with the minimum
                // clears upgradeOS. An empty or null minimum leaves upgradeOS true.
                ParseUtils.VersionComparisonResult compResult = ParseUtils.compareVersion(Build.VERSION.RELEASE, minOsVersion);
                if (compResult == ParseUtils.VersionComparisonResult.LESS) {
                    upgradeOS = false;
                }
            }
            // The store id string is parsed directly as a URI and later opened with ACTION_VIEW.
            final String appStoreIdString = nAppVersionInfo.getAppStoreId();
            if (appStoreIdString != null)
                appStoreUri = Uri.parse(appStoreIdString);
        } else {
            minOsVersion = null;
        }

        switch (status) {
            // Shows a short top popup only when a new version exists and the device meets its OS
            // minimum. Otherwise the case does nothing and records nothing.
            case SUPPORTED:
                // If the new app version is null, do nothing
                if (nAppVersionInfo == null) break;

                // If the current phone does not support the new OS version, do nothing
                if (!upgradeOS) break;

                // Default message if no description found
                String notifStr = null;
                // An empty or missing short description falls back to the generic new-version
                // text.
                String shortDescr = nAppVersionInfo.getShortDescr();
                if (shortDescr == null || shortDescr.isEmpty())
                    notifStr = getString(R.string.app_version_generic_new_version_short_descr);
                else
                    notifStr = shortDescr;
                final String notificationText = notifStr;
                final Uri storeUri = appStoreUri;

                final Activity activity = MainActivity.this;
                // runOnUiThread runs the block immediately when already on the UI thread and posts
                // it otherwise, so the view work always happens on the UI thread.
                activity.runOnUiThread(() -> {
                    // Create the push notification popup window
                    final View view = View.inflate(activity, R.layout.view_push_notification, null);
                    TextView textToast = (TextView) view.findViewById(R.id.Toast2TextView);
                    view.setBackgroundColor(Color.rgb(173, 223, 173));
                    textToast.setTextColor(ContextCompat.getColor(activity, R.color.tend_white));
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;
                    // The popup spans the full display width, is 400 px tall and is focusable.
                    final PopupWindow popupWindow = new PopupWindow(view, width, 400, true);
                    textToast.setText(notificationText);
                    // A touch-down opens the store link, if there is one, and dismisses the popup.
                    // A touch-up is forwarded to performClick. Returning true consumes every touch
                    // event.
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent e) {
                            switch (e.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    if (storeUri != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
                                        startActivity(intent);
                                    }
                                    popupWindow.dismiss();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    v.performClick();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });

                    popupWindow.setAnimationStyle(R.style.new_app_version_popup_window_animation);
                    final View parent = MainActivity.this.findViewById(android.R.id.content);

                    // Showing the popup is posted to the content view, so it happens from that
                    // view's message queue rather than inside the inflate step.
                    parent.post(() -> {
                        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
                        //Make the notification sound only if the phone is not on 0 (mute)
                        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        // The default notification sound plays only when the notification stream
                        // volume is not zero. The player releases itself when playback completes.
                        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                            MediaPlayer mp = MediaPlayer.create(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            if (mp != null) {
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                            }
                        }

                        // Record the last time the alert was shown
                        final Date nowDate = new Date();
                        // Records when the popup was shown and the status it was shown for. The
                        // SUPPORTED case of shouldShowAppSupportInfo reads this record. Nothing is
                        // stored when formatting yields null or an empty string.
                        String nowDateString = ISO8601DateFormat.format(nowDate);
                        if (nowDateString != null && !nowDateString.isEmpty()) {
                            Map<String, String> displayInfo = new HashMap<String, String>();
                            displayInfo.put("lastDisplayedDate", nowDateString);
                            displayInfo.put("appVersionStatus", status.getValue());
                            SharedPrefsHelper.setAppVersionSupportDisplayInfo(activity, displayInfo);
                        }
                    });
                });

                break;
            // Builds a dialog whose title and body depend on whether the app is moving to another
            // name, on the supported-through date, and on whether the device meets the OS minimum.
            case DEPRECATED:
                final String currentOsVersion = Build.VERSION.RELEASE;

                String curAppName = null;
                if (nAppVersionInfo != null)
                    curAppName = nAppVersionInfo.getAppName();
                String oldAppName = curAppVersionInfo.getAppName();

                // If the current version has a name, use the installed app's label instead
                if (oldAppName != null) {
                    ApplicationInfo appInfo = getApplicationInfo();
                    PackageManager pckManager = getPackageManager();
                    if (pckManager != null && appInfo != null)
                        oldAppName = (String) appInfo.loadLabel(pckManager);
                }

                Date supportedThroughDate = curAppVersionInfo.getSupportedThrough();
                String supportedThroughDateStr = "";
                boolean appIsAboutToMove = false;
                // The app counts as moving only when both names exist and differ. The date string
                // is filled in only when the supported-through date lies in the future.
                if (curAppName != null && oldAppName != null && !oldAppName.equals(curAppName)) {
                    appIsAboutToMove = true;
                    final Locale currentLocale = Locale.getDefault();
                    if (supportedThroughDate != null) {
                        final Date now = new Date();
                        if (supportedThroughDate.after(now))
                            supportedThroughDateStr = DateFormat.getDateInstance(DateFormat.LONG, currentLocale).format(supportedThroughDate);
                    }
                }

                String tmpMsg = null;
                String message;
                String title;
                // Moving with a future date gives an "is moving" title with the date. Moving with
                // a past date gives "has moved". Moving with no date gives the no-date "is moving"
                // text. Each of these uses its upgrade-OS body when upgradeOS is false.
                if (appIsAboutToMove) {
                    // app is about to move, so tailor message
                    if (supportedThroughDateStr != null && !supportedThroughDateStr.isEmpty()) {
                        title = String.format(getString(R.string.app_version_app_is_moving_alert_title), oldAppName);
                        if (!upgradeOS)
                            tmpMsg = String.format(getString(R.string.app_version_app_is_moving_upgrade_os_alert_body), supportedThroughDateStr, currentOsVersion, oldAppName, minOsVersion, curAppName);
                        else
                            tmpMsg = String.format(getString(R.string.app_version_app_is_moving_alert_body), supportedThroughDateStr, oldAppName, curAppName);
                    } else if (supportedThroughDate != null) {
                        // supported-through date has passed, so the app has moved
                        title = String.format(getString(R.string.app_version_app_has_moved_alert_title), oldAppName);
                        if (!upgradeOS)
                            tmpMsg = String.format(getString(R.string.app_version_app_has_moved_upgrade_os_alert_body), oldAppName, currentOsVersion, minOsVersion, curAppName);
                        else
                            tmpMsg = String.format(getString(R.string.app_version_app_has_moved_alert_body), oldAppName, curAppName);
                    } else {
                        title = String.format(getString(R.string.app_version_app_is_moving_alert_title), oldAppName);
                        if (!upgradeOS)
                            tmpMsg = String.format(getString(R.string.app_version_app_is_moving_no_date_upgrade_os_alert_body), currentOsVersion, oldAppName, minOsVersion, curAppName);
                        else
                            tmpMsg = String.format(getString(R.string.app_version_app_is_moving_no_date_alert_body), oldAppName, curAppName);
                    }
                } else {
                    // app isn't moving, so generic message
                    title = getString(R.string.app_version_upgrade_your_app_alert_title);
                    // When the app is not moving, a future date with a name gives a dated body,
                    // and a past date gives the unsupported bodies. Without a date, the generic
                    // deprecated body is used. The OS-upgrade variants take priority whenever
                    // upgradeOS is false.
                    if (supportedThroughDate != null) {
                        final Date now = new Date();
                        if (supportedThroughDate.after(now)) {
                            // generic message about upgrading, includes date app will be unsupported
                            if (!upgradeOS)
                                tmpMsg = String.format(getString(R.string.app_version_deprecated_generic_app_and_os_alert_body), currentOsVersion, minOsVersion);
                            else {
                                if (oldAppName != null) {
                                    // including app name
                                    final Locale currentLocale = Locale.getDefault();
                                    supportedThroughDateStr = DateFormat.getDateInstance(DateFormat.LONG, currentLocale).format(supportedThroughDate);
                                    tmpMsg = String.format(getString(R.string.app_version_deprecated_app_alert_body), supportedThroughDateStr, oldAppName);
                                }
                                else
                                    tmpMsg = getString(R.string.app_version_deprecated_generic_app_alert_body);
                            }
                        } else {
                            // generic message about upgrading, app is already unsupported
                            if (!upgradeOS)
                                tmpMsg = String.format(getString(R.string.app_version_unsupported_app_and_os_alert_body), currentOsVersion, minOsVersion);
                            else {
                                if (oldAppName != null) {
                                    // include app name
                                    tmpMsg = String.format(getString(R.string.app_version_unsupported_app_alert_body), oldAppName);
                                }
                                else
                                    tmpMsg = getString(R.string.app_version_unsupported_generic_app_alert_body);
                            }
                        }
                    } else {
                        // App does not have an expected date of becoming unsupported
                        if (!upgradeOS)
                            tmpMsg = String.format(getString(R.string.app_version_deprecated_generic_app_and_os_alert_body), currentOsVersion, minOsVersion);
                        else
                            tmpMsg = getString(R.string.app_version_deprecated_generic_app_alert_body);
                    }
                }
                message = tmpMsg;

                final String titleText = title;
                final String messageText = message;
                final Uri appStoreLink = appStoreUri;
                // Final copies that the UI-thread lambda below captures.
                final boolean upgradeOSFinal = upgradeOS;

                final Activity currentActivity = MainActivity.this;
                currentActivity.runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                    builder.setTitle(titleText);
                    builder.setMessage(messageText);
                    // The close button is always added. The upgrade button is added only when the
                    // device meets the OS minimum and a store link exists.
                    builder.setNegativeButton(R.string.app_version_close_button_title, null);
                    if (upgradeOSFinal && appStoreLink != null) {
                        builder.setPositiveButton(R.string.app_version_upgrade_button_title, (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, appStoreLink);
                            currentActivity.startActivity(intent);
                        });
                    }

                    builder.show();

                    // Record the last time the alert was shown
                    final Date now = new Date();
                    String nowDateString = ISO8601DateFormat.format(now);
                    if (nowDateString != null && !nowDateString.isEmpty()) {
                        Map<String, String> displayInfo = new HashMap<String, String>();
                        displayInfo.put("lastDisplayedDate", nowDateString);
                        displayInfo.put("appVersionStatus", status.getValue());
                        if (supportedThroughDate != null) {
                            String supportedThroughString = ISO8601DateFormat.format(supportedThroughDate);
                            if (supportedThroughString != null && !supportedThroughString.isEmpty())
                                displayInfo.put("supportedThrough", supportedThroughString);
                        }
                        SharedPrefsHelper.setAppVersionSupportDisplayInfo(currentActivity, displayInfo);
                    }
                });


                break;
            // Logs out first, using its own listener. Only after a successful logout are
            // AppVersionSupportActivity and the archived info string opened and this activity
            // finished. If the archived string is null, nothing follows the logout.
            case UNSUPPORTED:
                // Inform the user the app is no longer supported and force them to update
                // or cease using the app.
                AuthenticationManager.getInstance().logout(new AuthenticationManager.OnLogoutFinishedListener() {
                    @Override
                    public void onLogoutSucceeded(AuthenticationManager.LogoutReason reason) {
                        final String archivedAppVersionInfo = info.archivedString();
                        if (archivedAppVersionInfo == null) return;
                        MainActivity.this.runOnUiThread(() -> {
                            Intent intent = new Intent(MainActivity.this, AppVersionSupportActivity.class);
                            intent.putExtra("appVersionSupportInfo", archivedAppVersionInfo);
                            MainActivity.this.startActivity(intent);
                            // Shutdown this activity
                            MainActivity.this.finish();
                        });

                    }

                    @Override
                    public void onLogoutFailed(AuthenticationManager.LogoutFailureReason failureReason) {
                    }

                    @Override
                    public void onLogoutFailed() { }

                });
                break;
        }
    }

    /**
     * Helper method to determine whether the app should show the app supported info.  Frequency of
     * showing the same info when nothing has changed is based on the specific app support status.
     */
    private boolean shouldShowAppSupportInfo(AppVersionInfo.Status newAppVersionStatus) {
        // Returns true when the alert for this status is due. A missing record, a stored status
        // that differs, or a missing or unparseable stored date always count as due.
        switch (newAppVersionStatus) {
            case SUPPORTED:
                // If we have the last display time, and the status was different than "supported", show
                // the alert.
                final Map<String, String> displayInfo = SharedPrefsHelper.getAppVersionSupportDisplayInfo(MainActivity.this);
                if (displayInfo == null || displayInfo.isEmpty()) return true;

                final AppVersionInfo.Status savedStatus = AppVersionInfo.Status.statusForStringValue(displayInfo.get("appVersionStatus"));
                if (savedStatus != AppVersionInfo.Status.SUPPORTED)
                    return true;

                // If the time between last show and now is > 7 days
                String timeOfLastDisplayedString = displayInfo.get("lastDisplayedDate");
                if (timeOfLastDisplayedString == null || timeOfLastDisplayedString.isEmpty())
                    return true;

                final Date timeOfLastDisplayed = ISO8601DateFormat.parse(timeOfLastDisplayedString);
                if (timeOfLastDisplayed == null) return true;

                final Calendar currentDate = Calendar.getInstance();
                final Calendar timeOfLastDisplayedCal = Calendar.getInstance();
                timeOfLastDisplayedCal.setTime(timeOfLastDisplayed);
                // Whole days are truncated. For example, a show 8 days ago gives 8, which is more
                // than 7, so the alert is due; 7 days and 23 hours gives 7, so it is not.
                long diff = currentDate.getTimeInMillis() - timeOfLastDisplayedCal.getTimeInMillis();
                long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                if (diffDays > 7)
                    return true;

                return false;
            // The interval depends on how far away the stored supported-through date is, counted
            // in whole days from now.
            case DEPRECATED:
                // We need to determine how many days the app is expected to remain supported as well
                // as how long ago the info was last displayed.
                // If the "remaining-support-days" time is:
                // - More than 90 days, use 14 day alert frequency
                // - Between 90 and 30 days, use 7 day frequency
                // - Between 30 and 14 days, use 3 day frequency
                // - If the remaining days is < 14, use 1 day frequency
                final Map<String, String> displayInfo2 = SharedPrefsHelper.getAppVersionSupportDisplayInfo(MainActivity.this);
                if (displayInfo2 == null || displayInfo2.isEmpty()) return true;

                final AppVersionInfo.Status savedStatus2 = AppVersionInfo.Status.statusForStringValue(displayInfo2.get("appVersionStatus"));
                if (savedStatus2 != AppVersionInfo.Status.DEPRECATED)
                    return true;

                String timeOfLastDisplayedString2 = displayInfo2.get("lastDisplayedDate");
                if (timeOfLastDisplayedString2 == null || timeOfLastDisplayedString2.isEmpty())
                    return true;

                final Date timeOfLastDisplayed2 = ISO8601DateFormat.parse(timeOfLastDisplayedString2);
                if (timeOfLastDisplayed2 == null) return true;

                final Calendar currentDate2 = Calendar.getInstance();
                final Calendar timeOfLastDisplayed2Cal = Calendar.getInstance();
                timeOfLastDisplayed2Cal.setTime(timeOfLastDisplayed2);
                long diff2 = currentDate2.getTimeInMillis() - timeOfLastDisplayed2Cal.getTimeInMillis();
                long diffDays2 = TimeUnit.MILLISECONDS.toDays(diff2);

                // See how many days the app is supposed to remain supported through and from when
                // the info was last displayed and then use that to determine whether we should
                // show the popup.
                String supportedThroughString = displayInfo2.get("supportedThrough");
                if (supportedThroughString != null && !supportedThroughString.isEmpty()) {
                    final Date supportedThroughDate = ISO8601DateFormat.parse(supportedThroughString);
                    if (supportedThroughDate != null) {
                        final Calendar supportedThroughCal = Calendar.getInstance();
                        supportedThroughCal.setTime(supportedThroughDate);
                        // Days remaining until the supported-through date. The value is negative
                        // once that date has passed, which falls into the under-14 tier.
                        diff = supportedThroughCal.getTimeInMillis() - currentDate2.getTimeInMillis();
                        long diffSupportedThroughDays = TimeUnit.MILLISECONDS.toDays(diff);

                        // If the supported-through date is more than 3 months away (90 days...so we
                        // don't need to worry about months and their differing number of days), if
                        // the popup was last shown more than 2 weeks ago, show it again.
                        // 1 month to 3 months away, show about 1 week after the previous 'shown'.
                        // 2 weeks to 1 month away, show about 3 days after the previous show.
                        // Less than 2 weeks, show when the app is started at least a day after the
                        // previous show.
                        if (diffSupportedThroughDays > 90 && diffDays2 > 14)
                            return true;
                        else if (diffSupportedThroughDays > 30 && diffSupportedThroughDays < 90 && diffDays2 > 7)
                            return true;
                        else if (diffSupportedThroughDays > 14 && diffSupportedThroughDays < 30 && diffDays2 > 3)
                            return true;
                        else if (diffSupportedThroughDays < 14 && diffDays2 > 1)
                            return true;
                    }
                }

                // Otherwise show again if more than 7 days since last show.
                if (diffDays2 > 7)
                    return true;

                return false;
            // An unsupported version is shown every time. Any other status is never shown.
            case UNSUPPORTED:
                // When the app is unsupported, we force the user to upgrade or at least read the
                // alert, so every time the app gets to this point we show the alert.
                return true;
            default:
                return false;
        }
    }

    private boolean isTutorialShown(int tutorialPageNum) {
        // Whether a tutorial page has been shown is kept in shared preferences, so it persists
        // across launches.
        return SharedPrefsHelper.isTutorialPageShown(MainActivity.this, tutorialPageNum);
    }

    /**
     * Fills exactly one of two paths from the intent bundle. A deep link needs both "action" and
     * "deviceId" to be non-empty, and it clears the motion flag and alias. Otherwise the
     * notification alias and motion flag are read and the deep-link fields are cleared. With no
     * bundle, nothing changes.
     */
    private void getPassedIntent() {
        mBundle = getIntent().getBundleExtra("bundle");
        if (mBundle != null) {
            deepLinkAction = mBundle.getString("action");
            deepLinkDeviceId = mBundle.getString("deviceId");
            if (deepLinkAction != null && !deepLinkAction.isEmpty() && deepLinkDeviceId != null && !deepLinkDeviceId.isEmpty()) {
                isMotionDetected = false;
                deviceAliasFromNotification = null;
            } else {
                deviceAliasFromNotification = mBundle.getString("deviceAlias");
                String loggedInEmail = RenrizaAccountManager.getInstance().getUsername();
                if (deviceAliasFromNotification != null && loggedInEmail != null) {
                    // The username is lower-cased but the alias is not, so the check is a
                    // case-sensitive substring match against the lower-case username. When the
                    // alias or the username is null, isMotionDetected keeps its previous value.
                    boolean isSameUserAlias = deviceAliasFromNotification.contains(loggedInEmail.toLowerCase());
                    isMotionDetected = mBundle.getBoolean(MOTION_EVENTS_KEY) && isSameUserAlias;
                }
                deepLinkAction = null;
                deepLinkDeviceId = null;
            }
        }
    }

    /**
     * Requests firmware info for each non-null id of the user's own devices. The results arrive in
     * the empty callbacks of this activity.
     */
    private void retrieveFirmwareInfo() {
        if (DevicesManager.getInstance() == null)
            return;

        List<String> deviceIdList = DevicesManager.getInstance().getDeviceIdList(DevicesManager.DeviceOwner.MINE, false);
        if (deviceIdList != null) {
            for (String deviceId : deviceIdList) {
                if (deviceId == null) continue;
                DevicesManager.getInstance().retrieveFirmwareInfo(deviceId, this);
            }
        }
    }

    private void initViews() {
        if (mViewPager == null)
            return;

        // A 400 ms scroll duration applies to the animated page changes made by back navigation
        // and tab selection.
        mViewPager.setScrollDuration(400);
        initViewPagerWithTabs(mViewPager);
    }

    private void initViewPagerWithTabs(MainViewPager viewPager) {
        if (viewPager == null)
            return;

        // Swiping between pages is disabled, so pages change only through tabs, back navigation or
        // onResume. An offscreen limit of 2 keeps all three pages alive at once.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(2);
        setupViewPagerAdapter(viewPager);

        if (mTabLayout == null)
            return;

        // Builds the tabs from the adapter and keeps the tab indicator in step with the pager. The
        // listener below moves the pager and recolours the tabs.
        mTabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(onTabSelectedListener(viewPager));

        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                // Each tab gets its custom view from the adapter. Tab 0 starts coloured as
                // selected because it is the initial page.
                View customView = pagerAdapter.getTabView(i);
                tab.setCustomView(customView);

                if (tab.getPosition() == 0)
                    setTabColorIndicator(tab.getCustomView(), true);

                if (tab.getPosition() == 1) {
                    customView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Touching the events tab while it is already selected reloads the
                            // events page. Returning false lets the tab handle the touch as usual.
                            if (mTabLayout.getSelectedTabPosition() == 1 && event.getAction() == MotionEvent.ACTION_DOWN)
                                reloadEventsPage();

                            return false;
                        }
                    });
                }
            }
        }
    }

    private void reloadEventsPage() {
        // The cast relies on position 1 holding the EventsFragment, as set up in
        // setupViewPagerAdapter.
        EventsFragment eventFrag = (EventsFragment) pagerAdapter.getItem(1);
        if (eventFrag != null)
            eventFrag.loadEventsPage();
    }

    /**
     * The order of addFragment calls fixes positions 0, 1 and 2, which other methods of this class
     * index directly.
     */
    private void setupViewPagerAdapter(ViewPager viewPager) {
        pagerAdapter = new MainActivityPagerAdapter(getSupportFragmentManager(), this);
        mLiveStreamFrag = new MainCameraListFragment();

        // A "stream" deep link preselects its device in the camera list. Any deep link is then
        // cleared, so it is used only once.
        if (deepLinkAction != null && deepLinkDeviceId != null && !deepLinkDeviceId.isEmpty()) {
            if (deepLinkAction.equals("stream"))
                mLiveStreamFrag.setCurrentDeviceId(deepLinkDeviceId);
            deepLinkDeviceId = deepLinkAction = null;
        } else if (!isMotionDetected){
            // Without a deep link, the notification alias preselects a device only when the
            // notification is not a motion event. The alias is also cleared after use.
            if (deviceAliasFromNotification != null && !deviceAliasFromNotification.isEmpty()) {
                LogUtils.println("----- setupViewPagerAdapter: deviceAliasFromNotification="+deviceAliasFromNotification);
                mLiveStreamFrag.setCurrentDeviceAlias(deviceAliasFromNotification);
                deviceAliasFromNotification = null;
            }
        }
        pagerAdapter.addFragment(mLiveStreamFrag, getString(R.string.live_txt));

        EventsFragment mEventsFrag = new EventsFragment();
        // The events page receives the whole intent bundle, which may be null, as its arguments.
        mEventsFrag.setArguments(mBundle);
        pagerAdapter.addFragment(mEventsFrag, getString(R.string.events_txt));

        AppSettingsFragment mSettingsFrag = new AppSettingsFragment();
        pagerAdapter.addFragment(mSettingsFrag, getString(R.string.more_txt));

        viewPager.setAdapter(pagerAdapter);
    }

    private TabLayout.OnTabSelectedListener onTabSelectedListener(final ViewPager viewPager) {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every selection, including the ones made by the pager or onResume, also runs
                // reloadSettings.
                viewPager.setCurrentItem(tab.getPosition());
                setTabColorIndicator(tab.getCustomView(), true);
                reloadSettings();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabColorIndicator(tab.getCustomView(), false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
    }

    /**
     * Detaching and reattaching the settings fragment makes it rebuild its view. The step is
     * skipped once after onResume's motion-event jump, and any exception is only printed.
     */
    private void reloadSettings() {
        if (recreateFragment) {
            recreateFragment = false;
        } else {
            try {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                AppSettingsFragment settingsFrag = (AppSettingsFragment) pagerAdapter.getItem(ACTIVITY_ICON_SETTINGS_POSITION);
                fragmentTransaction.detach(settingsFrag);
                fragmentTransaction.attach(settingsFrag);
                fragmentTransaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setTabColorIndicator(View customView, boolean isSelected) {
        if (customView == null)
            return;

        TextView tabIcon = (TextView) customView.findViewById(R.id.tab_icon);
        TextView tabTitle = (TextView) customView.findViewById(R.id.tab_title);

        // A selected tab uses white for its icon and title, and an unselected one uses grey.
        if (isSelected) {
            tabIcon.setTextColor(ContextCompat.getColor(this, R.color.tend_white));
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.tend_white));
        } else {
            tabIcon.setTextColor(ContextCompat.getColor(this, R.color.tend_grey));
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.tend_grey));
        }
    }

    private void checkLoginStatus() {
        // Initialises the manager on demand before the login check.
        if(AuthenticationManager.getInstance() == null)
            AuthenticationManager.init();

        if (!AuthenticationManager.getInstance().isLoggedIn()) {
            logout();
        } else {
            AuthenticationManager.getInstance().setConnectionChangeListener(this);
            // Registered only while logged in, so connection and logout callbacks reach this
            // activity only for a live session.
            AuthenticationManager.getInstance().setLogoutListener(this);
        }
    }

    public void logout() {
        // A second call while a logout is pending does nothing, until onResume clears the flag.
        if (!logoutSem) {
            logoutSem = true;
            AuthenticationManager.getInstance().logout(this);
        }
    }

    @Override
    public void onLogoutFailed() {
    }

    @Override
    public void onLogoutFailed(AuthenticationManager.LogoutFailureReason failureReason) {
    }

    /**
     * Passes the logout reason and an initial page of 1 to AccountActivity, then finishes this
     * activity so that back does not return to it.
     */
    public void startAccountActivity(AuthenticationManager.LogoutReason logoutReason) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("logOutKey", logoutReason);
        bundle.putInt("initialPage", 1);

        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
        finish();
    }

    @Subscribe
    public void onEvent(MAOnEventFullScreenMode event) {
        // Full-screen mode hides the whole app bar, and leaving full screen shows it again.
        if (event == null) return;
        hideTabLayout(event.isFullScreen());
    }

    private void hideTabLayout(boolean isFullscreen) {
        if (mTabLayout == null) return;

        if (isFullscreen) {
            appBarViewGroup.setVisibility(View.GONE);
            LogUtils.println(TAG, "Going to hide Tab Layout");
        } else {
            appBarViewGroup.setVisibility(View.VISIBLE);
            LogUtils.println(TAG, "Going to show Tab Layout");
        }
    }

    public void handleWebViewBackPressed(EventsFragment eventFrag) {
        // Asks the events page's web content whether it can go up. The decision comes back
        // asynchronously through JavaScriptResultCallback.
        eventFrag.checkCanGoUp(new JavaScriptResultCallback(eventFrag));
    }

    public void handleViewPagerBackPressed() {
        // On the first page, back closes the activity. On a later page, it scrolls to the previous
        // page with animation.
        if (mViewPager.getCurrentItem() == 0) {
            finish();
        } else if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    @Override
    public void onTutorialFragmentDismissed(int tutorialNumber) {
        // Only dismissing tutorial 1 schedules the next tutorial page, 1.5 s later.
        if (tutorialNumber == 1 && tutorialHandler != null)
            tutorialHandler.postDelayed(tutorialRunnable,1500);
    }

    @Override
    public void onOverlayHelpDialogClose() {
        // When the help overlay closes, offers to add a face. The positive button opens
        // FaceRecognitionActivity with "faceForwardFrag" set to "addNameFrag", and the negative
        // button just closes the dialog.
        AlertDialog.Builder faceDialogBuilder = new AlertDialog.Builder(this);
        TextView faceDialogTitle = new TextView(this);
        faceDialogTitle.setText(R.string.face_add_dialog_title);
        faceDialogTitle.setTextSize(17);
        faceDialogTitle.setTypeface(null, Typeface.BOLD);
        faceDialogTitle.setTextColor(Color.BLACK);
        // The padding values are raw pixels.
        faceDialogTitle.setPadding(40,40,40,10);

        faceDialogBuilder.setCustomTitle(faceDialogTitle);
        faceDialogBuilder.setMessage(R.string.face_add_dialog_message);
        faceDialogBuilder.setPositiveButton(R.string.face_add_button, (dialogInterface, i) -> {
            // launch face rec
            Intent intent = new Intent(MainActivity.this, FaceRecognitionActivity.class);
            intent.putExtra("faceForwardFrag", "addNameFrag");
            MainActivity.this.startActivity(intent);
        });

        faceDialogBuilder.setNegativeButton(R.string.face_not_now_button, null);

        faceDialogBuilder.show();
    }

    @Override
    public void onFirmwareInfoRetrievalSucceeded(String deviceId) {
    }

    @Override
    public void onFirmwareInfoRetrievalFailed(String deviceId, int errorCode, ErrorResponse errorResponse) {
    }

    /**
     * Turns the web content's answer into a back action. Only a string that Boolean.parseBoolean
     * reads as true makes the events page go up. Anything else, including null, falls back to
     * pager back navigation.
     */
    private class JavaScriptResultCallback implements ValueCallback<String> {
        private EventsFragment eventsFragment;

        JavaScriptResultCallback(EventsFragment eventsFragment) {
            this.eventsFragment = eventsFragment;
        }

        @Override
        public void onReceiveValue(String result) {
            if (Boolean.parseBoolean(result))
                this.eventsFragment.goUp();
            else
                MainActivity.this.handleViewPagerBackPressed();
        }
    }

    @Override
    public void onConnectionLost() {
        // Starts the reconnection timer and logs the connection loss to analytics.
        reconnectionStartTime = System.currentTimeMillis();
        TendAmplitude.logEvent(Keys.amplitudeAuthLoseServerConnection);
    }

    @Override
    public void onSslPinningFailed(ErrorResponse errorResponse) {
        // Collects the host and public-key-hash descriptions from the error entries into the event
        // properties. When there is no response or no errors, an empty object is logged.
        JSONObject json = new JSONObject();
        if (errorResponse != null) {
            try {
                List<com.renriza.mobilesdk.Error> errors = errorResponse.getErrors();
                if (errors != null && !errors.isEmpty()) {
                    for (com.renriza.mobilesdk.Error error : errors) {
                        String field = error.getField();
                        String msg = error.getDescription();
                        if (field.equals(Keys.amplitudeHostKey) && msg != null && !msg.isEmpty())
                            json.putOpt(Keys.amplitudeHostKey, msg);
                        else if (field.equals(Keys.amplitudePublicKeyHashKey) && msg != null && !msg.isEmpty())
                            json.putOpt(Keys.amplitudePublicKeyHashKey, msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        TendAmplitude.logEvent(Keys.amplitudeAuthSslPinningFailed, json);
    }

    @Override
    public void onReconnected() {
        JSONObject json = new JSONObject();
        // The duration is sent in seconds. For example, 2500 ms becomes 2.5.
        long reconnectionDuration = System.currentTimeMillis() - reconnectionStartTime;
        reconnectionStartTime = 0;

        try {
            json.putOpt(Keys.amplitudeAuthLoginResultKey, Keys.amplitudeResultSuccess);
            json.putOpt(Keys.amplitudeLoginTimeDurationKey, ((float)reconnectionDuration)/1000.0f);
            json.putOpt(Keys.amplitudeLoginViewSourceKey, Keys.amplitudeLoginFromReconnection);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TendAmplitude.logEvent(Keys.amplitudeAuthLogin, json);
    }

    @Override
    public void onReconnectionFailed(int errorCode) {
        JSONObject json = new JSONObject();
        long reconnectionDuration = System.currentTimeMillis() - reconnectionStartTime;
        // The failure's start time is handed to AppRatingTracker before the timer is reset.
        AppRatingTracker.getInstance(this.getApplicationContext()).setLastReconnectionFailTime(reconnectionStartTime);
        reconnectionStartTime = 0;

        try {
            json.putOpt(Keys.amplitudeAuthLoginResultKey, Keys.amplitudeResultFailed);
            // An error code of -1 is reported as the default text, and any other code is reported
            // as its decimal string.
            if (errorCode == -1)
                json.putOpt(Keys.amplitudeAuthLoginFailedReason, Keys.amplitudeDefaultText);
            else
                json.putOpt(Keys.amplitudeAuthLoginFailedReason, "" + errorCode);

            json.putOpt(Keys.amplitudeLoginTimeDurationKey, ((float)reconnectionDuration)/1000.0f);
            json.putOpt(Keys.amplitudeLoginViewSourceKey, Keys.amplitudeLoginFromReconnection);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TendAmplitude.logEvent(Keys.amplitudeAuthLogin, json);
    }

    @Override
    public void onLogoutSucceeded(final AuthenticationManager.LogoutReason logoutReason) {
        // Resets the SDK API and website hosts to the values stored in shared preferences.
        SdkConfig.setApiHost(SharedPrefsHelper.getApiHost(MainActivity.this));
        SdkConfig.setWebsiteHost(SharedPrefsHelper.getWebsiteHost(MainActivity.this));
        // The logout-finished event is posted on the UI thread so that subscribers receive it
        // there.
        runOnUiThread(() -> EventBus.getDefault().post(new OnLogOutFinishedEvent(logoutReason)));

        // With a reason and the app in the foreground, the listener is detached, video stops, and
        // AccountActivity opens. Otherwise the activity only finishes.
        if (logoutReason != null && ApplicationCallBackHandler.get().isForeground()) {
            AuthenticationManager.getInstance().setLogoutListener(null);
            TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
            startAccountActivity(logoutReason);
        } else {
            finish();
        }

    }

    public int getCurrentItem() {
        // Returns 0 when the pager was not bound.
        return mViewPager != null? mViewPager.getCurrentItem() : 0;
    }

    /**
     * Fetches the current user off the UI thread, and onPostExecute then updates the
     * unverified-email badge on the settings tab. The Boolean result is ignored. If the user could
     * not be fetched, the exception from using it is caught and the badge is left unchanged.
     */
    public void checkEmailVerification(boolean veryFirstTime) {
        new AsyncTask<Void, Void, Boolean>() {
            RenrizaUser currentEUser;
            FrameLayout badgeFrame;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try
                {
                    currentEUser = AuthenticationManager.getInstance().getCurrentUser();
                    if(veryFirstTime) {
                        Thread.sleep(1200);
                    }
                }
                catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean bool) {
                super.onPostExecute(bool);
                try {
                    // The badge is placed at half the settings tab view's width plus 20 px, and it
                    // is made invisible once the email is verified.
                    View v = mTabLayout.getTabAt(ACTIVITY_ICON_SETTINGS_POSITION).getCustomView();
                    int offSetX = v.getWidth() / 2;

                    FrameLayout topLv = (FrameLayout) v.findViewById(R.id.badge_outer_frame);
                    badgeFrame = (FrameLayout) topLv.findViewById(R.id.badge_frame);

                    if(!currentEUser.getKeyEmailVerified()) {
                        badgeFrame.setVisibility(View.VISIBLE);
                        badgeFrame.setX(offSetX + 20);
                    } else {
                        badgeFrame.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Starts a logout whenever the app as a whole leaves the foreground. The logoutSem guard
        // stops repeated requests while one is pending.
        if(!ApplicationCallBackHandler.get().isForeground()) {
            logout();
        }
    }
}
