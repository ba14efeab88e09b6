/*
 * Shows notification settings as a RecyclerView list of three row kinds: a headline with a switch,
 * a photo with a headline and switch, and a single clickable line, chosen by each model's view
 * type. onCreateViewHolder inflates the layout for the type, and the holder looks up only the
 * views that layout has. onBindViewHolder fills them from the model and forwards switch and click
 * events, together with the model, to the ItemListener. Switch changes are written into the model
 * before the listener hears of them. setEnabled and setEnabledFaces change models in bulk, then
 * redraw the whole list.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.NotificationSettingsModel;

import java.util.List;

public class NotificationSettingsAdapter extends RecyclerView.Adapter<NotificationSettingsAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<NotificationSettingsModel> mList;
    /**
     * Optional. While it is null, rows are bound without switch or click listeners, and it only
     * reaches rows bound after it is set.
     */
    private ItemListener mItemListener;

    /**
     * Values returned by each model's getViewType. They pick both the layout and which views the
     * holder finds.
     */
    public static final int TYPE_TEXT_AND_SWITCH = 0;
    public static final int TYPE_PHOTO_AND_SWITCH = 1;
    public static final int TYPE_SINGLE_LINE = 2;

    public NotificationSettingsAdapter(Context context, List<NotificationSettingsModel> list) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mList = list;
    }

    public void setItemListener(ItemListener listener) {
        this.mItemListener = listener;
    }

    public interface ItemListener {
        void onSwitchCheckedChange(CompoundButton compoundButton, boolean isChecked, NotificationSettingsModel model);
        void onSingleLineClicked(View v, NotificationSettingsModel model);
    }

    @Override
    public int getItemCount() {
        if (mList != null) {
            return mList.size();
        } else {
            return 0;
        }
    }

    /**
     * -1 comes back only with a null list, when getItemCount is 0 and no position exists.
     */
    @Override
    public int getItemViewType(int position) {
        if (mList != null) {
            return mList.get(position).getViewType();
        } else {
            return -1;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the three constants leaves -1 and yields a null holder.
        int layout = -1;
        switch (viewType) {
            case TYPE_TEXT_AND_SWITCH:
                layout = R.layout.notification_settings_text_and_switch;
                break;

            case TYPE_PHOTO_AND_SWITCH:
                layout = R.layout.notification_settings_photo_and_switch;
                break;

            case TYPE_SINGLE_LINE:
                layout = R.layout.notification_settings_single_line;
                break;
        }

        if (layout != -1) {
            return new ViewHolder(mLayoutInflater.inflate(layout, parent, false), viewType);

        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The view type is read again from the model, so it matches the one used when the holder
        // was created for this position.
        final NotificationSettingsModel model = mList.get(position);
        switch (getItemViewType(position)) {
            case TYPE_TEXT_AND_SWITCH:
                holder.headlineText.setText(model.getHeadline());
                // The old listener is removed before setChecked, because a recycled holder still
                // carries the listener of its previous model, which would otherwise fire and
                // change that model.
                holder.toggleSwitch.setOnCheckedChangeListener(null);
                holder.toggleSwitch.setChecked(model.isChecked());
                if (model.isEnabled()) {
                    holder.toggleSwitch.setEnabled(true);
                    holder.headlineText.setTextColor(ContextCompat.getColor(mContext, R.color.tend_black));
                } else {
                    holder.toggleSwitch.setEnabled(false);
                    holder.headlineText.setTextColor(ContextCompat.getColor(mContext, R.color.tend_grey));
                }
                if (mItemListener != null) {
                    // The lambda captures this row's model, so a toggle updates and reports the
                    // model bound here.
                    holder.toggleSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        model.setChecked(isChecked);
                        mItemListener.onSwitchCheckedChange(compoundButton, isChecked, model);
                    });
                }
                break;

            case TYPE_PHOTO_AND_SWITCH:
                // A bitmap is shown when present. With no bitmap, a white placeholder is shown for
                // an enabled row and a grayed one for a disabled row.
                if (model.getBitmap() != null) {
                    holder.thnImageView.setImageBitmap(model.getBitmap());
                }
                if (model.isEnabled()) {
                    if (model.getBitmap() == null) {
                        holder.thnImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_tend_white));
                    } else {
                        // Saturation 1 keeps the photo's colours, and 0 below turns it grey to
                        // mark a disabled row.
                        photoSaturation(holder.thnImageView, 1);
                    }
                } else {
                    if (model.getBitmap() == null) {
                        holder.thnImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_tend_grayout));
                    } else {
                        photoSaturation(holder.thnImageView, 0);
                    }
                }
                holder.headlineText.setText(model.getHeadline());
                holder.toggleSwitch.setOnCheckedChangeListener(null);
                holder.toggleSwitch.setChecked(model.isChecked());
                if (model.isEnabled()) {
                    holder.toggleSwitch.setEnabled(true);
                    holder.headlineText.setTextColor(ContextCompat.getColor(mContext, R.color.tend_black));
                } else {
                    holder.toggleSwitch.setEnabled(false);
                    holder.headlineText.setTextColor(ContextCompat.getColor(mContext, R.color.tend_grey));
                }
                if (mItemListener != null) {
                    holder.toggleSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        model.setChecked(isChecked);
                        mItemListener.onSwitchCheckedChange(compoundButton, isChecked, model);
                    });
                }
                break;

            case TYPE_SINGLE_LINE:
                holder.headlineText.setText(model.getHeadline());
                if (mItemListener != null) {
                    // The whole headline acts as the row's tap target.
                    holder.headlineText.setOnClickListener((v) -> mItemListener.onSingleLineClicked(v, model));
                }
                break;
        }
    }

    /**
     * Holds the views of one row. Fields that a layout lacks stay null, and binding touches only
     * the ones its type uses.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView thnImageView;
        TextView headlineText;
        Switch toggleSwitch;

        private ViewHolder(View itemView, int viewType) {
            super(itemView);

            // Cases fall through: a photo row finds image, switch and headline, a text row finds
            // switch and headline, and a single line finds only the headline.
            switch (viewType) {
                case TYPE_PHOTO_AND_SWITCH:
                    thnImageView = (RoundedImageView) itemView.findViewById(R.id.thnImage_view);
                    // Intentionally omit the break statement here to find all the IDs.
                case TYPE_TEXT_AND_SWITCH:
                    toggleSwitch = (Switch) itemView.findViewById(R.id.toggle_switch);
                case TYPE_SINGLE_LINE:
                    headlineText = (TextView) itemView.findViewById(R.id.headline_text);
                    break;
            }
        }
    }

    /**
     * Enable or disable all notification settings.
     *
     * @param isEnabled True to enable, false to disable.
     */
    public void setEnabled(boolean isEnabled) {
        if (mList == null) {
            return;
        }
        for (NotificationSettingsModel model : mList) {
            model.setEnabled(isEnabled);
        }
        // Any row may have changed, so the full list is redrawn.
        notifyDataSetChanged();

    }

    /**
     * Enables or disables only face rows, meaning models with an identity id whose headline is not
     * "OTHER MOTION". Each such row is also unchecked whichever way it is switched, while other
     * rows keep their state.
     */
    public void setEnabledFaces(boolean isEnabled) {
        if (mList == null) {
            return;
        }
        for (NotificationSettingsModel model : mList) {
            if (!model.getHeadline().equals("OTHER MOTION") && model.getIdentityId() != null) {
                model.setChecked(false);
                model.setEnabled(isEnabled);
            }
        }
        notifyDataSetChanged();

    }

    /**
     * Applies a colour filter with saturation 0 for greyscale or 1 for the photo's normal colours.
     */
    private void photoSaturation(ImageView thnImage, int saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        thnImage.setColorFilter(filter);
    }

}
