/*
 * Hosts one camera-setting fragment, chosen by a mode number carried in a Bundle extra of the
 * launching Intent. onCreate inflates the layout, sets up the custom action bar and then reads the
 * extras. It copies the device values into fragment arguments, sets the title and replaces the
 * container with the matching fragment. An EventBus logout event closes the screen. The back arrow
 * and the system back key both pop the fragment back stack before leaving.
 */
package com.elmevel.tendsecure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.AudioAlertFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.MotionDetectionFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.NightVisionFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.RotationFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.SharingFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.SubscriptionFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.TimezoneFragment;
import com.elmevel.tendsecure.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraSettingsOptionActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /** Bundle Keys and Extra Keys Constants*/
    public static final String MODE = "mode";
    /**
     * The Bundle under this extra holds MODE plus the literal keys deviceId, deviceAlias,
     * isBipaRestricted and faceLibCount.
     */
    public static final String BUNDLE_KEY = "CAMERA_OPTION";

    /** Mode Constants*/
    public static final int NIGHT_VISION_MODE = 1;
    /**
     * Each of the mode values 1 to 7 picks one case in showFragment.
     */
    public static final int TIME_ZONE_MODE = 2;
    public static final int ROTATION_MODE = 3;
    public static final int AUDIO_ALERT = 4;
    public static final int MOTION_DETECTION = 5;
    public static final int SHARING = 6;
    public static final int SUBSCRIPTION = 7;

    private TextView mTitleTextView;

    private String deviceId;
    /**
     * These defaults are kept when the extra Bundle is missing or lacks the key, and are passed on
     * to the fragment as they are.
     */
    private String deviceAlias = "";
    private boolean isBipaRestricted = false;
    private int faceLibCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_settings_options);
        // The order matters: showFragment sets the title through mTitleTextView, so the action bar
        // must be set up first or the title is silently skipped.
        initActionBar();
        getPassedExtras();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume runs on every return to the foreground, so the check keeps the activity from
        // registering a second time.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering only here means a logout still finishes the activity while it is paused or
        // stopped.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(OnLogOutFinishedEvent event)
    {
        finish();
    }

    public void getPassedExtras()
    {
        Intent intent = getIntent();
        Bundle optionBundle = intent.getBundleExtra(BUNDLE_KEY);
        // Without the Bundle, no fragment is added and the fields keep their defaults.
        if(optionBundle != null)
        {
            int mode = optionBundle.getInt(MODE);
            deviceId = optionBundle.getString("deviceId");
            // Bundle.getString returns null for a missing key, which replaces the "" default.
            deviceAlias = optionBundle.getString("deviceAlias");
            isBipaRestricted = optionBundle.getBoolean("isBipaRestricted", false);
            faceLibCount = optionBundle.getInt("faceLibCount", 0);
            showFragment(mode);
        }
    }

    /** Initializes ActionBar Settings*/
    public void initActionBar()
    {
        ActionBar ab = this.getSupportActionBar();

        if (ab == null)
            return;

        // The custom view read next must contain the title and back-arrow ids.
        Utils.setActionbarSettings(ab);

        View v = ab.getCustomView();
        mTitleTextView = (TextView) v.findViewById(R.id.custom_action_bar_title);

        TextView backArrow = (TextView) v.findViewById(R.id.actionbar_back_arrow);
        backArrow.setOnClickListener(this);
    }

    /** Sets Action Bar's Title*/
    public void setActionBarTitle(String title)
    {
        if(mTitleTextView != null)
        {
            mTitleTextView.setText(title);
            // A null or empty title only sets the text. For example, SUBSCRIPTION passes "", so
            // the bar's visibility is left unchanged.
            if(title != null && !title.isEmpty())
                showActionBar(true);
        }
    }

    /** Method is used for hiding and showing the Action Bar
     *@param canShow for determining whether the actionbar will show or hide*/
    public void showActionBar(boolean canShow)
    {
        ActionBar ab = this.getSupportActionBar();

        if (ab == null)
            return;

        if(canShow) ab.show();
        else ab.hide();
    }

    /** Show the specified Fragment
     *@param mode showcases which fragment should be added
     * */
    private void showFragment(int mode)
    {
        // One shared argument Bundle carries the four device values to whichever fragment is
        // chosen.
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("deviceAlias", deviceAlias);
        bundle.putBoolean("isBipaRestricted", isBipaRestricted);
        bundle.putInt("faceLibCount", faceLibCount);

        Fragment f = null;
        switch(mode)
        {
            case NIGHT_VISION_MODE:
                setActionBarTitle(getString(R.string.night_vision));
                f = new NightVisionFragment();
                f.setArguments(bundle);
                break;

            case ROTATION_MODE:
                setActionBarTitle(getString(R.string.rotation));
                f = new RotationFragment();
                f.setArguments(bundle);
                break;

            case AUDIO_ALERT:
                setActionBarTitle(getString(R.string.audio_alerts));
                f = new AudioAlertFragment();
                f.setArguments(bundle);
                break;

            case TIME_ZONE_MODE:
                setActionBarTitle(getString(R.string.time_zone));
                f = new TimezoneFragment();
                f.setArguments(bundle);
                break;

            case MOTION_DETECTION:
                setActionBarTitle(getString(R.string.motion_detection_text));
                f = new MotionDetectionFragment();
                f.setArguments(bundle);
                break;

            case SHARING:
                setActionBarTitle(getString(R.string.sharing));
                f = SharingFragment.newInstance();
                f.setArguments(bundle);
                break;

            case SUBSCRIPTION:
                setActionBarTitle("");
                // The subscription fragment gets no arguments and an empty title.
                f = SubscriptionFragment.newInstance();
                break;
        }

        // replace is not added to the back stack, so pressing back on the first fragment leaves
        // the activity.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, f)
                .commit();
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fm;
        fm = getSupportFragmentManager();

        // Entries pushed later, for example by child screens, are popped one at a time. With a
        // count of 1 the activity stays open; at 0 the default back handling finishes it.
        if(fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The back arrow takes the same path as the system back key.
            case R.id.actionbar_back_arrow:
            {
                onBackPressed();
                break;
            }
        }
    }
}
