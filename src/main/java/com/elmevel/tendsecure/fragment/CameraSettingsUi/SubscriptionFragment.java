/*
 * Shows a subscription screen with two fixed plans and a button that opens a web page.
 * onCreateView inflates the layout and passes it to initViews, which fills in the plan texts and
 * wires the button. While the fragment is visible it hides the host's action bar, and the back key
 * pops the fragment back stack.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;

public class SubscriptionFragment extends Fragment implements FragmentOnBackPressedListener {

    /**
     * No arguments are set, so getArguments returns null for instances built here.
     */
    public static SubscriptionFragment newInstance() {
        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
        return subscriptionFragment;
    }

    private void getPassedArgument() {
        Bundle passedInBundle = getArguments();
        if (passedInBundle == null) return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {

        // Titles and Details
        // .........................................
        // Plan A
        TextView subscription_plan_1_title = (TextView) view.findViewById(R.id.subscription_plan_1_title);
        TextView subscription_plan_1_subtitle = (TextView) view.findViewById(R.id.subscription_plan_1_subtitle);
        TextView subscription_plan_1_duration = (TextView) view.findViewById(R.id.subscription_plan_1_duration);
        TextView subscription_plan_1_camera_limit = (TextView) view.findViewById(R.id.subscription_plan_1_camera_limit);

        // Each format resource gets one literal string. For plan A the title and duration get
        // "30", the subtitle gets "9.99" and the camera limit gets "10"; String.format uses the
        // default locale.
        subscription_plan_1_title.setText(String.format(getString(R.string.tend_subscriptions_plan_title), "30"));
        subscription_plan_1_subtitle.setText(String.format(getString(R.string.tend_subscriptions_plan_subtitle), "9.99"));
        subscription_plan_1_duration.setText(String.format(getString(R.string.tend_subscriptions_plan_duration), "30"));
        subscription_plan_1_camera_limit.setText(String.format(getString(R.string.tend_subscriptions_plan_camera_limit), "10"));

        // Plan B
        TextView subscription_plan_2_title = (TextView) view.findViewById(R.id.subscription_plan_2_title);
        TextView subscription_plan_2_subtitle = (TextView) view.findViewById(R.id.subscription_plan_2_subtitle);
        TextView subscription_plan_2_duration = (TextView) view.findViewById(R.id.subscription_plan_2_duration);
        TextView subscription_plan_2_camera_limit = (TextView) view.findViewById(R.id.subscription_plan_2_camera_limit);

        // Plan B reuses plan A's four format resources, so the two cards differ only in the values
        // "60", "14.99", "60" and "15".
        subscription_plan_2_title.setText(String.format(getString(R.string.tend_subscriptions_plan_title), "60"));
        subscription_plan_2_subtitle.setText(String.format(getString(R.string.tend_subscriptions_plan_subtitle), "14.99"));
        subscription_plan_2_duration.setText(String.format(getString(R.string.tend_subscriptions_plan_duration), "60"));
        subscription_plan_2_camera_limit.setText(String.format(getString(R.string.tend_subscriptions_plan_camera_limit), "15"));

        // .........................................

        final SubscriptionFragment self = this;

        // onClick Listeners
        // Buy Now
        TextView tend_subscription_buy_now = (TextView) view.findViewById(R.id.tend_subscription_buy_now);
        // Runs on each tap after initViews has returned, and reads the context from the fragment
        // at that moment.
        tend_subscription_buy_now.setOnClickListener((v) -> {
            // Any exception thrown while building or starting the intent is printed, and the tap
            // then has no other effect.
            try {
                // Open the subscription page in the web view
                Intent mIntent = new Intent(self.getContext(), WebViewActivity.class);
                // WebViewActivity reads this integer by the same key, so the key and value here
                // must match what that activity expects.
                mIntent.putExtra("bundleKey", 3);
                self.startActivity(mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // .........................................
    }

    @Override
    public void onResume() {
        // The cast requires the host to be a CameraSettingsOptionActivity; any other host throws
        // ClassCastException. Because this runs on every resume, the action bar is hidden again
        // after returning from the web view.
        super.onResume();
        ((CameraSettingsOptionActivity) getActivity()).showActionBar(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Removes the top back-stack entry and returns to what the host showed before this
        // fragment.
        getFragmentManager().popBackStack();
    }
}
