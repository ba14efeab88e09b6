/*
 * First-use onboarding host: it shows the introductory fragment and, when a device setup launched
 * with request code 1 reports completed or cancelled, clears the first-use flag and returns that
 * result to its own caller.
 */
package com.elmevel.tendsecure.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraSetupUI.IntroductoryFragment;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;

public class OnboardIntroductionActivity extends BaseFragmentActivity {
    private static final String INTRODUCTORY = "introductory";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard_introduction);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) addOnBoardFeaturesFrag();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String mCompletionStatus = data.getStringExtra("deviceSetupStatus");
                    if (mCompletionStatus != null && Utils.isActivityAlive(this)) {
                        // Both completed and cancelled end onboarding: the first-use flag is
                        // cleared and the setup data is passed back unchanged. Any other status,
                        // or a non-OK result, keeps this activity open.
                        if (mCompletionStatus.equals("completed") || mCompletionStatus.equals("cancelled")) {
                            SharedPrefsHelper.setFirstUseFlag(this, false);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                }
            }
        }
    }

    public void addOnBoardFeaturesFrag() {
        addIntroductoryPage();
    }

    public void addIntroductoryPage() {
        addFragmentWithSlideInOutAnim(R.id.container, getSupportFragmentManager(),
                new IntroductoryFragment(), INTRODUCTORY);
    }
}
