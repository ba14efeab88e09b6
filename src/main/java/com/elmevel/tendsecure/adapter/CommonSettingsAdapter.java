/*
 * Builds a settings list from CameraSettingsModel rows, drawing each row with one of nine layouts
 * chosen by the model's type string. getItemViewType maps that string to a view type constant.
 * getView inflates the matching layout when ListView hands it no recycled view, then binds text,
 * listeners and enabled state from the model. A newly inflated row is also rescaled to its natural
 * height times rowHeightFactor. swapItems replaces the whole list on the UI thread and then
 * notifies the list.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.model.CameraSettingsModel;

import java.util.ArrayList;

public class CommonSettingsAdapter extends BaseAdapter {

    //using 0 ordinal otherwise BaseAdapter throws IndexOutOfBounds exception at runtime
    private static final int ITEM_VIEW_TYPE_TEXT_SINGLE_LINE = 0;
    private static final int ITEM_VIEW_TYPE_SWITCH = 1;
    private static final int ITEM_VIEW_TYPE_ICON = 2;
    private static final int ITEM_VIEW_TYPE_TEXT = 3;
    private static final int ITEM_VIEW_TYPE_SLIDER = 4;
    private static final int ITEM_VIEW_TYPE_IMAGE_AND_TEXT_SINGLE_LINE = 5;
    private static final int ITEM_VIEW_TYPE_CAMERA_STATUS_ICONS = 6;
    private static final int ITEM_VIEW_TYPE_ICON_TEXT = 7;
    /**
     * Every constant must stay below getViewTypeCount(); a new type also needs a higher count
     * there.
     */
    private static final int ITEM_VIEW_TYPE_RECYCLER_VIEW = 8;

    /**
     * The adapter's own copy of the rows; the constructor and swapItems copy from the caller's
     * list instead of keeping it.
     */
    private ArrayList<CameraSettingsModel> mCameraSettingsModel = new ArrayList<>();
    private Context mContext;
    /**
     * Multiplier applied to a newly inflated row's measured height in getView. The starting value
     * 1 leaves heights unchanged.
     */
    private double rowHeightFactor = 1;

    public CommonSettingsAdapter(Context c, ArrayList<CameraSettingsModel> items) {
        this.mContext = c;
        if(mCameraSettingsModel != null){
            mCameraSettingsModel.clear();
        }else{
            mCameraSettingsModel = new ArrayList<>();
        }
        if(items != null && !items.isEmpty()){
            mCameraSettingsModel.addAll(items);
        }
    }

    //Sets the row height scale factor
    // Default is 1. Values > 1 will cause the rows to get taller
    //Values < 1 will make the rows shorter
    public void setRowHeightFactor(double rowHeightFactor) {
        // Zero or negative factors are ignored and the previous one is kept. Rows already inflated
        // keep the height they were given, because recycled views skip the rescale.
        if (rowHeightFactor > 0) {
            this.rowHeightFactor = rowHeightFactor;
        }
    }

    public void swapItems(ArrayList<CameraSettingsModel> items){
        if(this.mContext != null && this.mContext instanceof Activity) {
            // The list is copied before posting, so caller changes made after this call don't
            // reach the adapter. Nothing happens when mContext is not an Activity.
            final ArrayList<CameraSettingsModel> newItems = items == null ? null : new ArrayList<>(items);
            ((Activity) mContext).runOnUiThread(()->{
                if (mCameraSettingsModel != null) {
                    mCameraSettingsModel.clear();
                } else {
                    mCameraSettingsModel = new ArrayList<>();
                }
                if (newItems != null && !newItems.isEmpty()) {
                    mCameraSettingsModel.addAll(newItems);
                }
                notifyDataSetChanged();
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes whenever rows are swapped or reordered.
        return position;
    }

    @Override
    public int getCount() {
        return mCameraSettingsModel == null ? 0 : mCameraSettingsModel.size();
    }

    @Override
    public Object getItem(int position) {
        if (mCameraSettingsModel == null) {
            return null;
        } else {
            // An out-of-range position returns null rather than throwing.
            if(position < 0 || position >= mCameraSettingsModel.size()){
                return null;
            }
            return mCameraSettingsModel.get(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The view type and the model come from the same position, so the switch below binds the
        // model against the layout its type string selected.
        int viewType = getItemViewType(position);
        CameraSettingsModel settingsModel = (CameraSettingsModel) getItem(position);

        // Set when the row's height has to be rescaled
        boolean bDoResize = false;
        switch (viewType) {
            case ITEM_VIEW_TYPE_TEXT_SINGLE_LINE: {
                // A non-null convertView was recycled by ListView from a row of the same view
                // type. It already has this layout and only needs rebinding.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_single_line_text, parent, false);
                    bDoResize = true;
                }
                TextView singleLineHeadLine = (TextView) view.findViewById(R.id.single_line_headline_text);
                singleLineHeadLine.setText(settingsModel.getHeadLine());
            }
            break;

            case ITEM_VIEW_TYPE_SWITCH: {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_switch, parent, false);
                    bDoResize = true;
                }
                TextView headLine = (TextView) view.findViewById(R.id.headline_text);
                headLine.setText(settingsModel.getHeadLine());
                Switch toggleSwitch = (Switch) view.findViewById(R.id.toggle_switch);
                // The listener is cleared first, so setChecked doesn't fire a listener left on a
                // recycled view by an earlier row; this row's listener is attached only after the
                // state is set.
                toggleSwitch.setOnCheckedChangeListener(null);
                toggleSwitch.setChecked(settingsModel.getDefaultSwitchPosition());
                toggleSwitch.setOnCheckedChangeListener(settingsModel.getOnCheckedChangeListener());
                if(settingsModel.getTypeface() != null) {
                    headLine.setTypeface(settingsModel.getTypeface());
                }
                // Both branches set the enabled state and color, because a recycled row may carry
                // the previous row's state.
                if(!settingsModel.isEnabled()) {
                    toggleSwitch.setEnabled(false);
                    headLine.setTextColor(ContextCompat.getColor(mContext, R.color.tend_grey));
                }else{
                    toggleSwitch.setEnabled(true);
                    headLine.setTextColor(ContextCompat.getColor(mContext, R.color.tend_black));
                }
            }
            break;

            case ITEM_VIEW_TYPE_ICON: {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_icon, parent, false);
                    bDoResize = true;
                }
                TextView confText = (TextView) view.findViewById(R.id.camera_setting_view);
                TextView iconText = (TextView) view.findViewById(R.id.camera_view_icon);

                // The label and the icon share the model's click listener, so tapping either one
                // acts the same.
                confText.setOnClickListener(settingsModel.getOnClickListener());
                iconText.setOnClickListener(settingsModel.getOnClickListener());
            }
            break;

            case ITEM_VIEW_TYPE_TEXT: {
                TypeTextViewHolder holder;
                // The holder is stored in the view tag on inflation and read back on reuse, which
                // avoids repeated findViewById calls.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_text, parent, false);
                    holder = new TypeTextViewHolder(view);
                    view.setTag(holder);
                    bDoResize = true;
                }else {
                    holder = (TypeTextViewHolder) convertView.getTag();
                }

                holder.notificationHeadline.setText(settingsModel.getHeadLine());
                String desc = settingsModel.getDescription();
                // A null or empty description hides the line with GONE, so the row takes no space
                // for it.
                if(desc != null && desc.length() > 0) {
                    holder.notificationDesc.setText(settingsModel.getDescription());
                    holder.notificationDesc.setVisibility(View.VISIBLE);
                }else{
                    holder.notificationDesc.setVisibility(View.GONE);
                }

                if(settingsModel.getTypeface() != null){
                    holder.notificationHeadline.setTypeface(settingsModel.getTypeface());
                }
                if(!settingsModel.isEnabled()) {
                    holder.notificationHeadline.setTextColor(ContextCompat.getColor(mContext, R.color.tend_grey));
                }else{
                    holder.notificationHeadline.setTextColor(ContextCompat.getColor(mContext, R.color.tend_black));
                }
            }
            break;

            case ITEM_VIEW_TYPE_SLIDER: {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_slider, parent, false);
                    bDoResize = true;
                }

                TextView sensitivityHeadline = (TextView) view.findViewById(R.id.sensitivity_headline_text);
                sensitivityHeadline.setText(settingsModel.getHeadLine());
                TextView descText = (TextView) view.findViewById(R.id.sensitivity_desc_text);
                descText.setText(settingsModel.getDescription());
                SeekBar seekBar = (SeekBar) view.findViewById(R.id.sensitivity_progress);
                seekBar.setProgress(settingsModel.getSensitivityLevel());
                seekBar.setOnSeekBarChangeListener(settingsModel.getOnSeekBarChangeListener());
                // The enabled flag picks both the progress drawable and the thumb, so both
                // branches set them to undo whatever a recycled row had.
                if (settingsModel.isEnabled()) {
                    sensitivityHeadline.setTextColor(ContextCompat.getColor(mContext, R.color.tend_black));
                    seekBar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.speaker_volume_seekbar));
                    seekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.speaker_volume_thumb_bg));
                    seekBar.setEnabled(true);
                }
                else{
                    sensitivityHeadline.setTextColor(ContextCompat.getColor(mContext, R.color.tend_grey));
                    seekBar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.camera_control_disable_state_seekbar));
                    seekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.camera_control_thumb_disable_bg));
                    seekBar.setEnabled(false);
                }
            }
            break;

            case ITEM_VIEW_TYPE_IMAGE_AND_TEXT_SINGLE_LINE: {
                //Image & text, single line.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_image_and_text_single_line, parent, false);
                    bDoResize = true;
                }

                TextView titleText = (TextView) view.findViewById(R.id.common_settings_title_text);
                titleText.setText(settingsModel.getHeadLine());

                ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
                // The model supplies a drawable resource id directly.
                iconImageView.setImageResource(settingsModel.getImageResourceId());
            }
            break;

            case ITEM_VIEW_TYPE_CAMERA_STATUS_ICONS: {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_camera_status_icons, parent, false);
                    bDoResize = true;
                }

                View batteryView = view.findViewById(R.id.camera_setting_battery_level);
                TextView batteryValueView = (TextView)batteryView.findViewById(R.id.camera_status_battery_level_value);

                // The Bundle carries optional entries: batteryLevel and wifiStrength as Integer,
                // and isCharging as a boolean. A missing number hides its view.
                Bundle data = settingsModel.getCameraStatuses();
                Integer batteryLevelObj = (Integer)data.get("batteryLevel");
                if (batteryLevelObj == null) {
                    batteryView.setVisibility(View.GONE);
                } else {
                    int batteryLevel = batteryLevelObj.intValue();
                    // A level of 85 is shown as "85%".
                    String batteryLevelText = "" + batteryLevel + "%";
                    batteryView.setVisibility(View.VISIBLE);
                    batteryValueView.setText(batteryLevelText);
                    // getBoolean returns false when the key is absent, so the charging icon is
                    // hidden in that case.
                    boolean isCharging = data.getBoolean("isCharging");
                    TextView batteryIcon = (TextView) batteryView.findViewById(R.id.camera_setting_battery_charging_icon);
                    if (isCharging) {
                        batteryIcon.setVisibility(View.VISIBLE);
                    } else {
                        batteryIcon.setVisibility(View.GONE);
                    }
                }

                TextView wifiIcon = (TextView)view.findViewById(R.id.camera_status_wifi_strength);
                Integer wifiLevelObj = (Integer)data.get("wifiStrength");
                if (wifiLevelObj == null) {
                    wifiIcon.setVisibility(View.GONE);
                } else {
                    int wifiLevel = wifiLevelObj.intValue();
                    wifiIcon.setVisibility(View.VISIBLE);
                    // The thresholds are strict greater-than checks: 80 shows full, 50 shows
                    // strong, 20 shows medium, and 15 or lower shows weak.
                    if (wifiLevel > 70) {
                        wifiIcon.setText(R.string.icon_wifi_signal_full);
                    } else if (wifiLevel > 40) {
                        wifiIcon.setText(R.string.icon_wifi_signal_strong);
                    } else if (wifiLevel > 15) {
                        wifiIcon.setText(R.string.icon_wifi_signal_medium);
                    } else {
                        wifiIcon.setText(R.string.icon_wifi_signal_weak);
                    }
                }
            }
            break;

            case ITEM_VIEW_TYPE_ICON_TEXT: {
                //Icon, head and desc, full width.
                TypeIconTextViewHolder holder;
                // Unlike the other inflating branches, this one does not set bDoResize, so these
                // rows keep their natural height whatever rowHeightFactor is.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_icon_text, parent, false);
                    holder = new TypeIconTextViewHolder(view);
                    view.setTag(holder);
                }else {
                    holder = (TypeIconTextViewHolder) convertView.getTag();
                }
                if(settingsModel.getIcon() != null) {
                    holder.leftIconView.setText(settingsModel.getIcon());
                    holder.leftIconView.setVisibility(View.VISIBLE);
                }else{
                    holder.leftIconView.setVisibility(View.GONE);
                }
                holder.notificationHeadline.setText(settingsModel.getHeadLine());
                String desc = settingsModel.getDescription();
                if(desc != null && desc.length() > 0) {
                    holder.notificationDesc.setText(settingsModel.getDescription());
                    holder.notificationDesc.setVisibility(View.VISIBLE);
                }else{
                    holder.notificationDesc.setVisibility(View.GONE);
                }
                if(settingsModel.getTypeface() != null){
                    holder.notificationHeadline.setTypeface(settingsModel.getTypeface());
                }
                if(!settingsModel.isEnabled()) {
                    holder.notificationHeadline.setTextColor(ContextCompat.getColor(mContext, R.color.tend_grey));
                }else{
                    holder.notificationHeadline.setTextColor(ContextCompat.getColor(mContext, R.color.tend_black));
                }

                // Only a row with this id, in a MainActivity, triggers the tutorial page. It fires
                // on every bind of that row.
                if("subscription_upgrade".equals(settingsModel.getId()) && mContext instanceof MainActivity) {
                    View itemView = view;
                    // Posted so it runs after layout, when getTop holds the row's offset inside
                    // parent. Adding parent's screen y gives a screen coordinate: a top of 300
                    // with parent at 200 gives 500.
                    view.post(() -> {
                        int y = itemView.getTop();
                        int[] location = new int[2];
                        parent.getLocationOnScreen(location);
                        y += location[1];
                        ((MainActivity)mContext).showTutorialPage(5, y);
                    });
                }
            }
            break;

            case ITEM_VIEW_TYPE_RECYCLER_VIEW: {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(R.layout.common_settings_recycler_view, parent, false);
                    bDoResize = true;
                }

                // Initialize our RecyclerView
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
                // Each bind attaches a new layout manager and the model's adapter, so a recycled
                // row shows the current model's items.
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                // Give the RecyclerView its adapter
                recyclerView.setAdapter(settingsModel.getRecyclerViewAdapter());
            }
            break;
        }

        // Force the new view to be remeasured.
        if (bDoResize) {
            // Measuring with UNSPECIFIED in both directions yields the row's natural height,
            // independent of the list's size.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int x = view.getMeasuredHeight();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // The product is truncated toward zero: a natural height of 99 with factor 1.25 gives
            // 123.
            params.height = (int) (rowHeightFactor * x);
            view.setLayoutParams(params);
            view.requestLayout();
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        CameraSettingsModel cameraSettingsModel = (CameraSettingsModel) getItem(position);
        if (null != cameraSettingsModel) {
            if (cameraSettingsModel.getType().equalsIgnoreCase("icon")) {
                return ITEM_VIEW_TYPE_ICON;
            } else if (cameraSettingsModel.getType().equalsIgnoreCase("text")) {
                return ITEM_VIEW_TYPE_TEXT;
            } else if(cameraSettingsModel.getType().equalsIgnoreCase("iconText")){
                return ITEM_VIEW_TYPE_ICON_TEXT;
            } else if (cameraSettingsModel.getType().equalsIgnoreCase("switch")) {
                return ITEM_VIEW_TYPE_SWITCH;
            } else if (cameraSettingsModel.getType().equalsIgnoreCase("textSingleLine")) {
                return ITEM_VIEW_TYPE_TEXT_SINGLE_LINE;
            } else if (cameraSettingsModel.getType().equalsIgnoreCase("slider")) {
                return ITEM_VIEW_TYPE_SLIDER;
            } else if (cameraSettingsModel.getType().equalsIgnoreCase("imageAndTextSingleLine")) {
                return ITEM_VIEW_TYPE_IMAGE_AND_TEXT_SINGLE_LINE;
            } else if (cameraSettingsModel.getType().equalsIgnoreCase("cameraStatusIcons")) {
                return ITEM_VIEW_TYPE_CAMERA_STATUS_ICONS;
            } else if (cameraSettingsModel.getType().equalsIgnoreCase("recyclerView")) {
                return ITEM_VIEW_TYPE_RECYCLER_VIEW;
            }
        }
        // A null model or an unmatched type string falls back to BaseAdapter's default of 0, so it
        // is drawn as a single-line text row.
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle pool per type, so this count must exceed the largest
        // constant, 8.
        return 9; // We have 9 layouts for this adapter
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * view holder for header text and desc.
     */
    private class TypeTextViewHolder {
        TextView notificationHeadline;
        TextView notificationDesc;

        /**
         * Looks the views up once; getView stores the holder in the view tag so recycled rows can
         * reuse it.
         */
        TypeTextViewHolder(View view) {
            notificationHeadline = (TextView) view.findViewById(R.id.notification_headline_text);
            notificationDesc = (TextView) view.findViewById(R.id.notification_desc_text);
        }
    }

    /**
     * view holder for icon , header text and desc.
     */
    private class TypeIconTextViewHolder {
        TextView leftIconView;
        TextView notificationHeadline;
        TextView notificationDesc;

        /**
         * The same caching as TypeTextViewHolder, plus the left icon that getView hides when the
         * model has no icon.
         */
        TypeIconTextViewHolder(View view) {
            leftIconView = (TextView)view.findViewById(R.id.left_icon_view);
            notificationHeadline = (TextView) view.findViewById(R.id.notification_headline_text);
            notificationDesc = (TextView) view.findViewById(R.id.notification_desc_text);
        }
    }

}
