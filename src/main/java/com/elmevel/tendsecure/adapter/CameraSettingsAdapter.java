/*
 * Binds a list of camera setting rows, each described by a CameraSettingsModel whose type string
 * picks the row layout: a switch, a headline with an optional description, or a speaker-volume
 * slider. getItemViewType maps the type string to a view type, so recycled views are reused only
 * for rows of the same kind, and getView inflates or reuses a layout whose holder is kept in the
 * view's tag. The adapter itself listens to the slider and sends the chosen volume to the device
 * through DeviceUpdateUtil when the user releases it. updateItems replaces all rows and posts a
 * refresh on the UI thread.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.SpeakerCapabilities;
import com.renriza.mobilesdk.SpeakerSettings;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;

import java.util.ArrayList;

/**
 * Adapter for binding camera settings list view
 */
public class CameraSettingsAdapter extends BaseAdapter implements SeekBar.OnSeekBarChangeListener {
    private Context mContext;
    /**
     * Holds its own list of rows; the caller's items are copied into it, so later changes to the
     * caller's list show only after updateItems.
     */
    private ArrayList<CameraSettingsModel> mSettingsModels = new ArrayList<>();
    private Device mDevice;

    /**
     * These ids index the view types; getViewTypeCount returns 7, so every value from 0 to 6 is
     * valid for the list's view recycler.
     */
    private static final int ITEM_VIEW_TYPE_IMAGE_AND_TEXT_SINGLE_LINE = 5;
    private static final int ITEM_VIEW_TYPE_TEXT_SINGLE_LINE = 0;
    private static final int ITEM_VIEW_TYPE_SWITCH = 1;
    private static final int ITEM_VIEW_TYPE_ICON = 2;
    private static final int ITEM_VIEW_TYPE_TEXT = 3;
    private static final int ITEM_VIEW_TYPE_SLIDER = 4;
    private static final int ITEM_VIEW_TYPE_CAMERA_STATUS_ICONS = 6;

    /**
     * Construct camera settings adapter
     *
     * @param context Activity context
     * @param device Camera device
     * @param settingsModels Camera settings model
     */
    public CameraSettingsAdapter(Context context, Device device, ArrayList<CameraSettingsModel> settingsModels) {
        this.mContext = context;
        if (mSettingsModels == null) {
            mSettingsModels = new ArrayList<>();
        }

        if (settingsModels != null && !settingsModels.isEmpty()) {
            mSettingsModels.addAll(settingsModels);
        }
        this.mDevice = device;
    }

    /**
     * Replaces the settings items and refreshes the list
     *
     * @param settingsModels Camera settings model
     */
    public void updateItems(ArrayList<CameraSettingsModel> settingsModels) {
        // Skips the update entirely unless the context is an Activity, because the refresh goes
        // through runOnUiThread, which also lets this be called from a background thread.
        if (mContext == null || !(mContext instanceof Activity)) {
            return;
        }

        Log.d(this.getClass().getSimpleName(), "In updateItems");
        if (mSettingsModels != null) {
            mSettingsModels.clear();
        } else {
            mSettingsModels = new ArrayList<>();
        }
        // A null or empty list leaves the adapter with no rows.
        if (settingsModels != null && !settingsModels.isEmpty()) {
            mSettingsModels.addAll(settingsModels);
        }

        ((Activity) mContext).runOnUiThread(() -> CameraSettingsAdapter.this.notifyDataSetChanged());
        Log.d(this.getClass().getSimpleName(), "UPDATE LIST SIZE: " + mSettingsModels.size());
    }

    @Override
    public int getCount() {
        return mSettingsModels == null ? 0 : mSettingsModels.size();
    }

    @Override
    public Object getItem(int position) {
        if (mSettingsModels == null) {
            return null;
        } else if (position < 0 || position >= mSettingsModels.size()) {
            return null;
        } else {
            return mSettingsModels.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SwitchViewHolder switchViewHolder;
        TextViewHolder textViewHolder;
        SliderViewHolder sliderViewHolder;
        // Holder types follow getItemViewType for the same position, so the cast on the tag
        // matches the view recycled for that type.
        CameraSettingsModel settings = (CameraSettingsModel) getItem(position);
        int rowType = getItemViewType(position);

        switch (rowType) {
            case ITEM_VIEW_TYPE_SWITCH:
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.camera_settings_list_switch_type, parent, false);
                    switchViewHolder = new SwitchViewHolder(view);
                    view.setTag(switchViewHolder);
                } else {
                    switchViewHolder = (SwitchViewHolder) view.getTag();
                }
                switchViewHolder.headLineText.setText(settings.getHeadLine());
                // The old listener is removed before the checked state is set, because a recycled
                // row still carries the previous row's listener and setChecked would otherwise
                // fire it with this row's value.
                switchViewHolder.toggleButton.setOnCheckedChangeListener(null);
                switchViewHolder.toggleButton.setChecked(settings.getDefaultSwitchPosition());
                switchViewHolder.toggleButton.setOnCheckedChangeListener(settings.getOnCheckedChangeListener());
                switchViewHolder.toggleButton.setEnabled(settings.isEnabled());
                break;
            case ITEM_VIEW_TYPE_TEXT:
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.camera_settings_list_item, parent, false);
                    textViewHolder = new TextViewHolder(view);
                    view.setTag(textViewHolder);
                } else {
                    textViewHolder = (TextViewHolder) view.getTag();
                }

                String description = settings.getDescription();

                textViewHolder.headlineText.setText(settings.getHeadLine());
                // With no description the second line is GONE, so the row collapses to the
                // headline alone.
                if (description != null && description.length() > 0) {
                    textViewHolder.descLineText.setText(settings.getDescription());
                    textViewHolder.descLineText.setVisibility(View.VISIBLE);
                } else {
                    textViewHolder.descLineText.setVisibility(View.GONE);
                }
                break;
            case ITEM_VIEW_TYPE_SLIDER:
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.camera_settings_list_slider_type, parent, false);
                    sliderViewHolder = new SliderViewHolder(view);
                    view.setTag(sliderViewHolder);
                } else {
                    sliderViewHolder = (SliderViewHolder) view.getTag();
                }

                sliderViewHolder.headLineText.setText(settings.getHeadLine());

                // The slider's listener and range are set again on every bind, so a recycled
                // slider shows this device's current volume.
                sliderViewHolder.speakerVolumeSeek.setOnSeekBarChangeListener(this);
                initSeekBar(sliderViewHolder.speakerVolumeSeek);
                break;
            // Any other view type, including the default one, falls through here, and the view
            // passed in is returned as it is.
            default:
                break;
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        CameraSettingsModel settings = (CameraSettingsModel) getItem(position);
        // BaseAdapter returns 0 here, so rows whose type matches none of the three keywords get
        // view type 0.
        int rowType = super.getItemViewType(position);

        if (settings != null) {
            // Type names are compared ignoring case, so "Slider" and "SLIDER" both give the slider
            // row.
            if (settings.getType().equalsIgnoreCase("slider")) {
                rowType = ITEM_VIEW_TYPE_SLIDER;
            } else if (settings.getType().equalsIgnoreCase("text")) {
                rowType = ITEM_VIEW_TYPE_TEXT;
            } else if (settings.getType().equalsIgnoreCase("switch")) {
                rowType = ITEM_VIEW_TYPE_SWITCH;
            }
        }
        return rowType;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The volume is sent only when the user lets go, not on every step of the drag, so one update
     * goes out per adjustment.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        DeviceUpdateUtil.SHARED_INSTANCE.updateSpeakerVolume(mDevice, progress);
    }

    /**
     * Sets the seek bar max and progress from the device speaker
     *
     * @param seekBar Speaker seek bar
     */
    private void initSeekBar(SeekBar seekBar) {
        if (mDevice == null) {
            return;
        }
        // Without speaker capabilities the bar keeps whatever max and progress it already had.
        SpeakerCapabilities speakerCapabilities = mDevice.getCapabilities().getSpeakerCapabilities();
        if (speakerCapabilities != null) {
            int max = speakerCapabilities.getVolumeMax();
            int progress = 0;
            // A missing speaker setting starts the bar at 0.
            SpeakerSettings speakerSettings = mDevice.getSettings().getSpeakerSettings();
            if (speakerSettings != null) {
                progress = speakerSettings.getVolume();
            }
            // Max is set before progress because a SeekBar clamps progress to its current max;
            // with an old max of 10, setting progress 50 first would store 10.
            seekBar.setMax(max);
            seekBar.setProgress(progress);
        }
    }

    /**
     * Switch view holder
     */
    private class SwitchViewHolder {
        TextView headLineText;
        Switch toggleButton;

        /**
         * Looks up the views once per inflated row; getView keeps the holder in the row's tag for
         * reuse.
         */
        SwitchViewHolder(View v) {
            headLineText = (TextView) v.findViewById(R.id.settings_headline);
            toggleButton = (Switch) v.findViewById(R.id.settings_switch);
        }
    }

    /**
     * Text view holder
     */
    private class TextViewHolder {
        TextView headlineText;
        TextView descLineText;

        TextViewHolder(View v) {
            headlineText = (TextView) v.findViewById(R.id.settings_item_headeline);
            descLineText = (TextView) v.findViewById(R.id.settings_item_descp);
        }
    }

    /**
     * Slider view holder
     */
    private class SliderViewHolder {
        TextView headLineText;
        SeekBar speakerVolumeSeek;

        SliderViewHolder(View v) {
            headLineText = (TextView) v.findViewById(R.id.settings_headline);
            speakerVolumeSeek = (SeekBar) v.findViewById(R.id.speaker_volume_seekbar);
        }
    }
}
