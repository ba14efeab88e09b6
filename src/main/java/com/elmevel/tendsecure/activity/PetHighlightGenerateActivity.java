/*
 * Hosts the highlights fragment for the device alias passed in the intent, under a custom action
 * bar whose title and back arrow this activity controls. The back key is routed through a
 * JavaScript check when a fragment tagged HIGHLIGHT_VIEW_HIGHLIGHT is present. That check either
 * navigates up inside its web view or pops the fragment back stack. A logout event received over
 * EventBus finishes the activity.
 */
package com.elmevel.tendsecure.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.HighLightsFragment;
import com.elmevel.tendsecure.fragment.MainPageUI.EventsFragment;
import com.elmevel.tendsecure.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * PetHighlightGenerateActivity
 * This activity displays the highlights fragment.
 */

public class PetHighlightGenerateActivity extends BaseFragmentActivity implements View.OnClickListener{

    /**
     * Stays null when there is no support action bar, and then hideActionBar does nothing.
     */
    private ActionBar mActionBar;

    //String to store device alias
    private String mDeviceAlias;
    /**
     * The custom title view; setTitle writes here and does nothing if the action bar was missing.
     */
    private TextView mTitleTextView;

    /**
     * Fragment tag that onBackPressed looks up to decide whether back goes to the web view.
     */
    public static final String HIGHLIGHT_VIEW_HIGHLIGHT = "highlightViewHighlight";
    public static final String HIGHLIGHT_MUSIC_SELECTION = "highlightMusicSelection";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_hightlights_generate);

        initActionBar();
        // Get device name passed from previous activity
        getPassedExtras();

        // Show highlights fragment when activity is loaded
        showHighlightsFragment();

    }

    /**
     * Stores the alias in mDeviceAlias as a side effect, which showHighlightsFragment needs. It
     * returns the alias, or null when extras or the key are missing.
     */
    public String getPassedExtras() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mDeviceAlias = b.getString("deviceAlias");
            return (mDeviceAlias != null) ? mDeviceAlias : null;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * On Log out finished. Get out of highlight activity
     */
    @Subscribe
    public void onEvent(OnLogOutFinishedEvent event) {
        finish();
    }

    private void showHighlightsFragment() {
        // Set title text on action bar
        setTitle(getString(R.string.pet_highlight_reel_text).toUpperCase());
        Bundle b = new Bundle();
        // The alias may be null here; it is passed to the fragment unchanged.
        b.putString("deviceAlias", mDeviceAlias);
        HighLightsFragment highLightsFragment = new HighLightsFragment();
        // set Fragmentclass Arguments
        highLightsFragment.setArguments(b);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A recreated activity already has its restored fragments in the container.
        if (fragmentManager.findFragmentById(R.id.container) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.container, highLightsFragment);
        fragmentTransaction.commit();
    }

    /**
     * Method initActionBar().
     * Initialize action bar views and assign OnClick event listener
     */
    public void initActionBar() {
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            Utils.setActionbarSettings(mActionBar);
            View v = mActionBar.getCustomView();
            TextView mHeaderTextview = (TextView) v.findViewById(R.id.custom_action_bar_title);
            mTitleTextView = mHeaderTextview;
            TextView backArrow = (TextView) v.findViewById(R.id.actionbar_back_arrow);
            backArrow.setOnClickListener(this);
        }
    }

    /**
     * Method hideActionBar()
     * Hides or shows the action bar
     *
     * @param toggle hide when true, otherwise show
     */
    public void hideActionBar(boolean toggle) {
        if (mActionBar == null) {
            return;
        }
        if (toggle) {
            mActionBar.hide();
        } else {
            mActionBar.show();
        }
    }

    /**
     * Change the action bar title
     *
     * @param title title text to be set on action bar.
     */
    public void setTitle(String title) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_arrow:
                onBackPressed();
                break;
        }
    }

    public void handleWebViewBackPressed(EventsFragment eventsFragment) {
        // The answer arrives asynchronously through the callback, so the calling back press has
        // already returned by then.
        eventsFragment.checkCanGoUp(new JavaScriptResultCallback(eventsFragment));
    }

    private class JavaScriptResultCallback implements ValueCallback<String> {
        private EventsFragment eventsFragment;
        JavaScriptResultCallback(EventsFragment eventsFragment) {
            this.eventsFragment = eventsFragment;
        }
        @Override
        public void onReceiveValue(String value) {
            // Boolean.parseBoolean is true only for the text true, ignoring case. Any other value,
            // including null, pops the back stack instead of navigating up.
            if (Boolean.parseBoolean(value)) {
                eventsFragment.goUp();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        // When this tag is present, default back handling is skipped entirely and the JavaScript
        // callback decides what happens.
        Fragment eventsFragment = fm.findFragmentByTag(HIGHLIGHT_VIEW_HIGHLIGHT);
        if (eventsFragment != null && eventsFragment instanceof EventsFragment) {
            handleWebViewBackPressed(((EventsFragment)eventsFragment));
            return;
        }

        super.onBackPressed();
    }
}
