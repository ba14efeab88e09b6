/*
 * Shows a one-screen tutorial overlay chosen by a mode integer in the arguments and dismisses it
 * on the first touch. newInstance builds the arguments, merging any extra bundle, and refuses to
 * build another instance while a static flag marks one as alive; onCreate sets that flag and
 * onDestroy clears it. initViews picks the layout by mode and fills mode-specific text or tooltip
 * position. On touch-down the fragment removes itself, records the mode as shown in shared
 * preferences and reports the mode to the optional dismiss listener.
 */
package com.elmevel.tendsecure.fragment.Tutorials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.TutorialFragmentDismissListener;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

public class TutorialFragment extends Fragment {
    public static final int TUTORIAL_VIDEO_TAP = 1;
    public static final int TUTORIAL_VIDEO_DOUBLE_TAP = 2;
    public static final int TUTORIAL_TALKBACK = 3;
    public static final int TUTORIAL_FACE_IDENTITY = 4;
    public static final int TUTORIAL_PREMIUM_SERVICE = 5;
    private static final String TUTORIAL_MODE = "tutorial_mode";
    /**
     * Shared by all instances: true from onCreate until onDestroy, and newInstance returns null
     * during that window.
     */
    private static boolean fragmentBeingShown = false;

    private TutorialFragmentDismissListener tutorialFragmentDismissListener;

    public TutorialFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentBeingShown = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = initViews(inflater, container);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int tutorialMode = getTutorialMode();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // commit only schedules the fade-out removal, so the preference write and
                    // listener call below run before the fragment is actually gone.
                    getFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).remove(TutorialFragment.this).commit();
                    SharedPrefsHelper.setTutorialPageShown(getContext(), tutorialMode);
                    if (TutorialFragment.this.tutorialFragmentDismissListener != null) {
                        tutorialFragmentDismissListener.onTutorialFragmentDismissed(tutorialMode);
                    }
                }
                // Returning false leaves the touch unconsumed by this listener.
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fragmentBeingShown = false;
    }

    private View initViews(LayoutInflater inflater, ViewGroup container) {
        int tutorialMode = getTutorialMode();
        View rootView = null;
        // Stays 0 when there are no arguments, and Bundle.getInt also gives 0 when "basePosition"
        // is absent.
        int basePosition = 0;
        Bundle arg = getArguments();
        if (arg != null) {
            basePosition = arg.getInt("basePosition");
        }
        switch (tutorialMode) {
            case TUTORIAL_VIDEO_TAP:
                rootView = inflater.inflate(R.layout.tutorial_video_tap, container, false);
                break;

            case TUTORIAL_VIDEO_DOUBLE_TAP:
                rootView = inflater.inflate(R.layout.tutorial_video_double_tap, container, false);
                break;

            case TUTORIAL_FACE_IDENTITY:
                rootView = inflater.inflate(R.layout.tutorial_face_identity, container, false);
                // Expects the caller's extra bundle to carry "profileName", which is formatted
                // into the localized alert text.
                String cameraName = getArguments().getString("profileName");
                String localizedString = String.format(getString(R.string.face_setup_notification_alert), cameraName);
                TextView descriptionTextView = rootView.findViewById(R.id.description_text_view);
                descriptionTextView.setText(localizedString);
                break;

            case TUTORIAL_PREMIUM_SERVICE:
                rootView = inflater.inflate(R.layout.tutorial_premium_service, container, false);
                final LinearLayout tooltip = (LinearLayout) rootView.findViewById(R.id.tooltip_view);
                int[] loc = new int[2];
                // basePosition is used as the screen y the tooltip's bottom edge should line up
                // with, plus a fixed 50 offset.
                final int rootViewHeight = basePosition;
                tooltip.getLocationOnScreen(loc);
                // Posted so the margin is computed after layout, when the tooltip has a real
                // height; basePosition 800 and height 200 give topMargin 800 - 200 + 50 = 650.
                rootView.post(() -> {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tooltip.getLayoutParams();
                    params.topMargin = rootViewHeight - tooltip.getHeight() + 50;
                    tooltip.setLayoutParams(params);
                });

                break;

            default:
                break;
        }
        return rootView;
    }

    public static TutorialFragment newInstance(int tutorialMode, Bundle extra) {
        // Callers must null-check the result, since a second request while a tutorial is alive
        // yields no fragment.
        if (fragmentBeingShown) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(TUTORIAL_MODE, tutorialMode);
        if (extra != null) {
            // Extras are merged after the mode, so an extra holding "tutorial_mode" replaces the
            // mode argument.
            bundle.putAll(extra);
        }
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static TutorialFragment newInstance(int tutorialMode) {
        return newInstance(tutorialMode, null);
    }

    public void setTutorialFragmentDismissListener(TutorialFragmentDismissListener listener) {
        this.tutorialFragmentDismissListener = listener;
    }

    public int getTutorialMode() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getInt(TUTORIAL_MODE);
        }
        // 0 matches none of the mode constants, so initViews reaches its default branch for a
        // fragment without arguments.
        return 0;
    }

    public static boolean isFragmentBeingShown() {
        return fragmentBeingShown;
    }
}
