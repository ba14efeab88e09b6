/*
 * Instruction page asking the user to flip the camera's switch up. It fills two numbered steps,
 * wires the back arrow and the Next button to onClick, and shows a troubleshooting link only when
 * a "minionSetupVideo" page URL is configured. Next opens the device-detection page with this
 * page's own arguments. The back key pops the back stack, while the back arrow hands off to the
 * activity's back handling.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renriza.mobilesdk.MobilePageUrl;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.view.NumberedTextView;

/**
 * Page indicate to user to flip the switch on the Cam towards the upward
 *
 */
public class BleCamSetupSwitchUpFragment extends BleCamSetupBaseFragment implements FragmentOnBackPressedListener,
        View.OnClickListener
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
            return inflater.inflate(R.layout.fragment_ble_cam_setup_switch_up, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Set button listeners
        TextView goBack = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        goBack.setOnClickListener(this);
        NumberedTextView numberedDesOneText= (NumberedTextView) view.findViewById(R.id.setup_instr_desc_one);
        // The step number is the digit formatted through number_format_linear; step two repeats
        // this with 2.
        numberedDesOneText.setNumber(String.format(getString(R.string.number_format_linear), String.valueOf(1)));
        numberedDesOneText.setDescription(getString(R.string.cam_tutorial_int_one));
        NumberedTextView numberedDesTwoText= (NumberedTextView) view.findViewById(R.id.setup_instr_desc_two);
        numberedDesTwoText.setNumber(String.format(getString(R.string.number_format_linear), String.valueOf(2)));
        numberedDesTwoText.setDescription(getString(R.string.cam_tutorial_int_two));
        Button nextButton = (Button) view.findViewById(R.id.camera_setup_next_button);
        nextButton.setOnClickListener(this);

        // config the 'Trouble setup' button
        TextView lostLink = (TextView) view.findViewById(R.id.lost_link);
        prepareSetupVideoButton(lostLink);
    }

    private void prepareSetupVideoButton(TextView lostLink) {
        MobilePageUrlsManager mobilePageUrlsManager = MobilePageUrlsManager.getInstance();
        // Looks up the link once, when the view is created, so a URL added later does not show the
        // link until the view is rebuilt.
        MobilePageUrl pageUrl = mobilePageUrlsManager.getMobilePageUrl("minionSetupVideo");

        // check page url id validity
        boolean isPageUrlIdValid = pageUrl != null
                &&pageUrl.getMobilePageUrl(null,null) != null
                && !"".equals(pageUrl.getMobilePageUrl(null,null));

        // hide the 'Trouble setup' link if no page URL is available
        if (isPageUrlIdValid) {
            // The click opens WebViewActivity with the fixed extras bundleKey 5 and deviceModel
            // "MinionCam", whatever device type this page's arguments hold.
            lostLink.setOnClickListener( (View view) -> {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("bundleKey",5);
                intent.putExtra("deviceModel", "MinionCam");
                startActivity(intent);
            });
        } else {
            lostLink.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops the fragment back stack, returning to the page shown before this one.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_setup_back_arrow :
                // Goes through the activity's own back handling rather than popping the stack
                // here.
                getActivity().onBackPressed();
                break;
            case R.id.camera_setup_next_button :
                onClickNextButton();
                break;

        }
    }

    private void onClickNextButton()
    {
        Fragment detectDeviceFragment = new BleCamSetupDetectDeviceFragment();
        // The arguments bundle is handed on as is, and is null when this page had none.
        detectDeviceFragment.setArguments(getArguments());
        moveToFragment(detectDeviceFragment, "detectDevice");
    }
}
