/*
 * Welcome screen that sets a formatted greeting, logs an introduction-view event, and offers four
 * actions bound through ButterKnife. Camera setup starts BleCameraSetupActivity for a result and
 * keeps this screen. The buy action opens WebViewActivity. Sharing and login both go through the
 * private startActivity helper, which clears the first-use flag, opens AccountActivity on
 * initialPage 1 and finishes the host activity.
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
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

public class IntroductoryFragment extends Fragment {
    public static final String TAG = IntroductoryFragment.class.getSimpleName();
    @BindView(R.id.setting_cam_btn)
    View _settingCamBtn;
    @BindView(R.id.share_cam_btn)
    View _shareCamBtn;

    public IntroductoryFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_introductory, container, false);

        TextView welcomeText = (TextView) rootView.findViewById(R.id.welcome_text);
        // Fills the placeholder in welcome_tend_secure with a fixed literal name.
        welcomeText.setText(String.format(getString(R.string.welcome_tend_secure), "Tend"));
        // Binding needs the inflated root. It looks up the setting, share, buy and login ids and
        // attaches their click handlers.
        ButterKnife.bind(this, rootView);

        TendAmplitude.logEvent(Keys.amplitudeIntroductionView);
        return rootView;
    }

    @OnClick(R.id.setting_cam_btn)
    public void startCamSetup() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, BleCameraSetupActivity.class);
            // The request is started from the activity with request code 1, so the result arrives
            // in the activity's onActivityResult. This screen stays open underneath.
            activity.startActivityForResult(intent , 1);
        }
    }

    @OnClick(R.id.share_cam_btn)
    public void continueCamSharingProcess() {
        // Shares the same path as goToLoginScreen: both open AccountActivity on page 1 and close
        // the host.
        startActivity(AccountActivity.class);
    }

    @OnClick(R.id.buy_btn)
    public void redirectToBuyCam() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The host is not finished here, unlike the helper below, so returning from the web view
        // comes back to this screen.
        intent.putExtra("bundleKey", 0);
        startActivity(intent);
    }

    @OnClick(R.id.login_btn)
    public void goToLoginScreen() {
        startActivity(AccountActivity.class);
    }

    private void startActivity(Class classToInstantiate) {
        // Cleared before navigating. The host activity is finished afterwards, so this screen is
        // removed from the back stack.
        SharedPrefsHelper.setFirstUseFlag(getActivity(), false);
        Bundle args = new Bundle();
        args.putInt("initialPage", 1); // Show login tab by default
        Intent intent = new Intent(getActivity(), classToInstantiate);
        intent.putExtra("bundle", args);
        startActivity(intent);
        // Needs the fragment to still be attached; getActivity() is dereferenced without a check.
        getActivity().finish();
    }
}
