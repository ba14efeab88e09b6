/*
 * Shows the camera setup tutorial, starting with its first fragment, and records whether the
 * splash screen launched it. That flag is read from the launching intent's extras and passed to
 * the first fragment as an argument. It also decides what Back does: from the splash screen, Back
 * opens AccountActivity and finishes.
 */
package com.elmevel.tendsecure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraSetupUI.CamSetupTutorialOneFragment;

public class CamSetupTutorialActivity extends BaseFragmentActivity {

    public static final int RESULT_CODE_DONE = 1;
    public static final int RESULT_CODE_SKIP = 2;
    public static final String TUTORIAL_ONE = "tutorialOne";
    public static final String TUTORIAL_TWO = "tutorialTwo";
    private boolean isFromSplash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cam_setup_tutorial);

        getPassedExtras();
        // Added only on a fresh start, because after recreation the fragment manager restores the
        // current tutorial fragment.
        if (savedInstanceState == null) addCamSetupTutorialOneFrag();
    }

    public void getPassedExtras() {
        Bundle extras = getIntent().getExtras();

        // With no extras, or no such key, isFromSplash stays false, so Back behaves normally.
        if (extras != null) isFromSplash = extras.getBoolean(SplashActivity.IS_FROM_SPLASH);
    }

    public void addCamSetupTutorialOneFrag() {
        Bundle camSetupOneArgs = new Bundle();
        camSetupOneArgs.putBoolean(SplashActivity.IS_FROM_SPLASH, isFromSplash);

        Fragment tutorialFrag = new CamSetupTutorialOneFragment();
        tutorialFrag.setArguments(camSetupOneArgs);

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        fragTransaction.add(R.id.container, tutorialFrag, TUTORIAL_ONE);
        fragTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (!isFromSplash) {
            super.onBackPressed();
        } else {
            // There is no earlier screen in this task to return to, so AccountActivity is opened
            // before this one finishes.
            Intent toAccount = new Intent(this, AccountActivity.class);
            startActivity(toAccount);
            finish();
        }
    }
}
