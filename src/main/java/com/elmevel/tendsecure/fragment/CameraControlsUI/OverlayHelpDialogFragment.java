/*
 * Shows a full-screen translucent tutorial dialog whose pages come from OverlayHelpAdapter in a
 * MainViewPager, chosen by a mode integer kept in the fragment arguments. newInstance packs the
 * mode plus optional extras, and onCreate sets the style and locks portrait for camera-control and
 * talkback modes. onCreateView inflates the layout, configures the dialog window and wires the
 * pager. The help button advances pages; on the last page it records that help was shown, releases
 * the orientation lock and fades the container out before dismissing. Back steps to the previous
 * page, or finishes the activity from the first page.
 */
package com.elmevel.tendsecure.fragment.CameraControlsUI;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.OverlayHelpAdapter;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.view.MainViewPager;

public class OverlayHelpDialogFragment extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String MAIN_TUTORIAL = "mainTutorial";

    /**
     * Mode values select the adapter content; a missing "mainTutorial" key reads back as 0, which
     * is MODE_MAIN.
     */
    public static final int MODE_MAIN = 0;
    public static final int MODE_CAM_CONTROLS = 1;
    public static final int MODE_TALKBACK = 2;
    public static final int MODE_FACE_IDENTITY = 3;

    private MainViewPager mOverlayViewPager;

    /**
     * The extras are copied after the mode, so an extras bundle that itself holds the
     * "mainTutorial" key overrides the mode passed here.
     */
    public static OverlayHelpDialogFragment newInstance(int mainTutorialViewMode, Bundle bundle) {
        Bundle args = new Bundle();
        args.putInt(MAIN_TUTORIAL, mainTutorialViewMode);
        OverlayHelpDialogFragment f = new OverlayHelpDialogFragment();

        if (bundle != null) {
            args.putAll(bundle);
        }

        f.setArguments(args);
        return f;
    }

    public static OverlayHelpDialogFragment newInstance(int mainTutorialViewMode) {
        return newInstance(mainTutorialViewMode, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent, title-less theme lets the screen underneath show around the tutorial
        // pages.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);

        //lock orientation to Portrait
        if (getTutorialMode() == MODE_CAM_CONTROLS || getTutorialMode() == MODE_TALKBACK) {
            // This lock is released only in handleNextButton, when the last page is passed.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_overlay, container, false);
        initViews(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.println("----- onClick of Overlay Tutorial");
            }
        });
        return view;
    }

    /**
     * Returns MODE_MAIN both when there are no arguments and, through getInt's default of 0, when
     * the key is absent.
     */
    public int getTutorialMode() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getInt(MAIN_TUTORIAL);
        }
        return MODE_MAIN;
    }

    public void initViews(View view) {
        // Called from onCreateView, and relies on getDialog() already returning the dialog at that
        // point.
        initFragDialog();

        mOverlayViewPager = (MainViewPager) view.findViewById(R.id.overlay_help_view_pager);

        if (getTutorialMode() == MODE_MAIN) {
            mOverlayViewPager.setAdapter(new OverlayHelpAdapter(getActivity(), this, MODE_MAIN));
        } else if (getTutorialMode() == MODE_CAM_CONTROLS) {
            mOverlayViewPager.setAdapter(new OverlayHelpAdapter(getActivity(), this, MODE_CAM_CONTROLS));
        } else if (getTutorialMode() == MODE_TALKBACK) {
            mOverlayViewPager.setAdapter(new OverlayHelpAdapter(getActivity(), this, MODE_TALKBACK));
        } else if (getTutorialMode() == MODE_FACE_IDENTITY) {
            // Face identity mode also hands the whole arguments bundle to the adapter, so extras
            // given to newInstance reach its pages.
            mOverlayViewPager.setAdapter(new OverlayHelpAdapter(getActivity(), this, MODE_FACE_IDENTITY, getArguments()));
        }

        // The fragment registers itself, but its page-change callbacks are all empty.
        mOverlayViewPager.addOnPageChangeListener(this);
    }

    public void initFragDialog() {
        // request a window without the title, remove the dimming background
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // position the dialog in the upper left corner
        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = 0;   //x position
        wmlp.y = 0;   //y position

        getDialog().setCancelable(true);
        // Back is acted on only for ACTION_UP, so one press moves one page. Returning true
        // consumes the event, so the dialog's own cancel handling does not run for it.
        DialogInterface.OnKeyListener myKeyListener = (dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // E.g. on page 2, back scrolls to page 1; on page 0 the hosting activity is
                // finished instead of only the dialog closing.
                if (mOverlayViewPager.getCurrentItem() > 0) {
                    mOverlayViewPager.setCurrentItem(mOverlayViewPager.getCurrentItem() - 1, true);
                } else {
                    getActivity().finish();
                }
                return true;
            }
            return false;
        };
        getDialog().setOnKeyListener(myKeyListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.onboard_overlay_help_button:
                handleNextButton();
                break;
        }
    }

    public void handleNextButton() {
        // E.g. with 3 pages, presses on pages 0 and 1 advance, and a press on page 2 ends the
        // tutorial.
        if (mOverlayViewPager.getCurrentItem() < mOverlayViewPager.getAdapter().getCount() - 1) {
            mOverlayViewPager.setCurrentItem(mOverlayViewPager.getCurrentItem() + 1, true);
        } else {
            // Camera-controls mode sets the overlay-help flag; every other mode, main and face
            // identity included, sets the talkback flag. Both branches hand orientation back to
            // the sensor.
            if (getTutorialMode() == MODE_CAM_CONTROLS) {
                SharedPrefsHelper.setOverlayHelpShownStatus(getActivity(), true);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                SharedPrefsHelper.setTalkbackHelpShownStatus(getActivity(), true);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            //Animation - Fading out
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            // Fades from opaque to transparent over 1000 ms; the dialog is dismissed only in
            // onAnimationEnd, so it stays on screen for that second.
            fadeOutAnimation.setDuration(1000);
            View dialogView = getDialog().findViewById(R.id.onboard_overlay_help_container);
            dialogView.setAnimation(fadeOutAnimation);
            dialogView.startAnimation(fadeOutAnimation);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getDialog().dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        Log.d("Overlay", "Page: " + mOverlayViewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public interface OverlayHelpDialogCloseListener {
        void onOverlayHelpDialogClose();
    }

}
