/*
 * Final screen after setup, whose only exit is the login button. The button returns RESULT_OK with
 * deviceSetupStatus set to completed to the caller of the hosting activity, then finishes it. The
 * back press is swallowed.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;

public class CamSetupStuartCongratulationFragment extends Fragment implements FragmentOnBackPressedListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stuart_congrats, container, false);
        // Binding attaches the login button click to goToLoginPage.
        ButterKnife.bind(this, v);
        return v;
    }

    @OnClick(R.id.login_btn)
    public void goToLoginPage() {
        Activity activity = getActivity();
        // When the fragment has no activity, the click does nothing because there is nothing to
        // finish.
        if (activity != null) {
            Intent result = new Intent();
            result.putExtra("deviceSetupStatus", "completed");
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Override our default back press we don't do anything.
        // This should force the user to click on "Log In" to get out of this screen.
    }
}
