/*
 * Builds the pages of a help overlay dialog, choosing content by mode. Modes 0 and 1 page through
 * one enum each, taking an image and text per position, while modes 2 and 3 show a single fixed
 * page; mode 3 fills its text with a profile name from the bundle. Every page's help button gets
 * the parent dialog as its click listener, and outside mode 2 the last page's button reads "done".
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraControlsUI.OverlayHelpDialogFragment;
import com.elmevel.tendsecure.model.OverlayFeaturesEnum;
import com.elmevel.tendsecure.model.OverlayMainFeaturesEnum;

public class OverlayHelpAdapter extends PagerAdapter {


    private Context mContext;

    private OverlayHelpDialogFragment mParentDialog;
    // 0: main, 1: camera controls, 2: talkback, 3: face identity
    private int mode;

    /**
     * Optional extras. Only the "profileName" entry is read, and only in mode 3; the
     * three-argument constructor leaves this null.
     */
    private Bundle data;

    public OverlayHelpAdapter(Context context, OverlayHelpDialogFragment parentDialog, int mode, Bundle data) {
        this.mContext = context;
        this.mParentDialog = parentDialog;
        this.mode = mode;
        this.data = data;
    }

    public OverlayHelpAdapter(Context context, OverlayHelpDialogFragment parentDialog, int mode) {
        this.mContext = context;
        this.mParentDialog = parentDialog;
        this.mode = mode;

    }

    @Override
    public int getCount() {
        // Page count is the number of constants in the main or camera features enum for modes 0
        // and 1, and one for any other mode.
        switch (mode) {
            case 0:
                return OverlayMainFeaturesEnum.values().length;
            case 1:
                return OverlayFeaturesEnum.values().length;
            default:
                return 1;
        }

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (mode == 0) {
            view = initMainActivityTutorial(position);

        } else if (mode == 1) {
            view = initCamControlsTutorial(position);

        } else if (mode == 2) {
            view = View.inflate(mContext, R.layout.view_help_overlay_page_talkback, null);

        } else if (mode == 3) {
            // The alert string is formatted with the profile name as its argument; without a
            // bundle the layout's own text stays. A tap anywhere on the page dismisses the dialog.
            view = View.inflate(mContext, R.layout.view_help_overlay_page_face_identity, null);

            // set content
            if (data != null) {
                String profileName = data.getString("profileName");
                LogUtils.println("----- profile name: " + profileName);

                String content = String.format(mContext.getString(R.string.face_setup_notification_alert), profileName);
                ((TextView) view.findViewById(R.id.description_text_view)).setText(content);

            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParentDialog != null) {
                        mParentDialog.dismiss();
                    }
                }
            });

        } else {
            // Any other mode dismisses the dialog and adds no page.
            if (mParentDialog != null) {
                mParentDialog.dismiss();
            }
            return null;
        }

        if (view != null) {
            Button doneButton = ((Button) view.findViewById(R.id.onboard_overlay_help_button));
            // The dialog handles the button's clicks itself.
            doneButton.setOnClickListener(mParentDialog);

            container.addView(view, 0);

            // Mode 2's button keeps its layout text. Elsewhere the last page's button says done,
            // for example the single page at position 0 in mode 3.
            if (mode != 2) {
                if (position == getCount() - 1) {
                    doneButton.setText(mContext.getString(R.string.done_text));
                }
            }
        }

        return view;
    }

    /**
     * Positions 3 and 4 use the page-1 layout, and every other position uses the page-3 layout,
     * with the image tilted 10 degrees at position 0 and -10 at position 1. Image and description
     * both come from the camera features enum constant at the same position.
     */
    private View initCamControlsTutorial(int position) {
        View view;
        switch (position) {
            default:
                view = View.inflate(mContext, R.layout.view_help_overlay_page_3, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.general_image_view);
                imageView.setBackgroundResource(
                        OverlayFeaturesEnum.values()[position].getPageImageId());

                if (position == 0) {
                    imageView.setRotation(10);
                } else if (position == 1) {
                    imageView.setRotation(-10);
                }

                break;

            case 3:
                view = View.inflate(mContext, R.layout.view_help_overlay_page_1, null);
                view.findViewById(R.id.general_image_view).setBackgroundResource(
                        OverlayFeaturesEnum.values()[position].getPageImageId());
                break;

            case 4:
                view = View.inflate(mContext, R.layout.view_help_overlay_page_1, null);
                view.findViewById(R.id.general_image_view).setBackgroundResource(
                        OverlayFeaturesEnum.values()[position].getPageImageId());
                break;
        }

        // set content
        ((TextView) view.findViewById(R.id.description_text_view)).setText(
                OverlayFeaturesEnum.values()[position].getPageTextId());

        return view;
    }

    /**
     * Positions 0 and 1 use the audio on/off layout and the rest a default layout. Each takes its
     * image and text from the main features enum constant at that position.
     */
    private View initMainActivityTutorial(int position) {
        View view;
        switch (position) {

            case 1:
                view = View.inflate(mContext, R.layout.view_overlay_audio_on_off, null);
                view.findViewById(R.id.general_image_view).setBackgroundResource(
                    OverlayMainFeaturesEnum.values()[position].getPageImageId());
                break;

            case 0:
                view = View.inflate(mContext, R.layout.view_overlay_audio_on_off, null);
                view.findViewById(R.id.general_image_view)
                    .setBackgroundResource(OverlayMainFeaturesEnum.values()[position].getPageImageId());
                break;

            default:
                view =
                    View.inflate(mContext, R.layout.view_help_main_overlay_page_default, null);
                view.findViewById(R.id.general_image_view).setBackgroundResource(
                    OverlayMainFeaturesEnum.values()[position].getPageImageId());
                break;
        }

        // set content
        ((TextView) view.findViewById(R.id.description_text_view)).setText(
            OverlayMainFeaturesEnum.values()[position].getPageTextId());
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
