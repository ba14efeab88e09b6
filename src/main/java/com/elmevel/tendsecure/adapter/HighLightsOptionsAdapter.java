/*
 * Backs a ListView of camera highlight settings. Each CameraSettingsModel's type string selects
 * one of five row layouts: slider, text, switch, button, or a text/button row whose button is
 * shown only when the model is enabled. getItemViewType and getViewTypeCount make ListView recycle
 * rows only between rows of the same layout, so getView inflates only when convertView is null and
 * otherwise rebinds the recycled row. Switch and button listeners come from the models themselves.
 * updateHighlightOptions copies a new list and swaps it in on the UI thread, which it can do only
 * when the context is an Activity.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.CameraSettingsModel;

import java.util.ArrayList;
import java.util.List;

public class HighLightsOptionsAdapter extends BaseAdapter {

    /**
     * Row layout indexes; ListView requires them to lie in 0 to getViewTypeCount() - 1, here 0 to
     * 4.
     */
    private static final int ITEM_VIEW_TYPE_SLIDER = 0;
    private static final int ITEM_VIEW_TYPE_TEXT = 1;
    private static final int ITEM_VIEW_TYPE_SWITCH = 2;
    private static final int ITEM_VIEW_TYPE_BUTTON = 3;
    private static final int ITEM_VIEW_TYPE_TEXT_BUTTON = 4;

    /**
     * Private copy of the options read by every getView; after construction it changes only on the
     * UI thread, through updateHighlightOptions.
     */
    private ArrayList<CameraSettingsModel> mHighlightsOptionModels = new ArrayList<>();
    private Context mContext;

    public HighLightsOptionsAdapter(Context context, ArrayList<CameraSettingsModel> highLightsOptionsModels) {
        mContext = context;
        if (mHighlightsOptionModels != null) {
            mHighlightsOptionModels.clear();
        } else {
            mHighlightsOptionModels = new ArrayList<>();
        }
        // A null argument leaves the adapter with zero rows.
        if (highLightsOptionsModels != null) {
            mHighlightsOptionModels.addAll(highLightsOptionsModels);
        }
    }

    public void updateHighlightOptions(List<CameraSettingsModel> highLightsOptions) {
        // Without an Activity there is no runOnUiThread, so the update is dropped and the current
        // rows remain.
        if (mContext == null || !(mContext instanceof Activity)) {
            return;
        }
        // The copy is made on the calling thread, so later edits to the caller's list cannot
        // change what the UI thread installs.
        final ArrayList<CameraSettingsModel> newOptions = new ArrayList<>();
        if (highLightsOptions != null) {
            newOptions.addAll(highLightsOptions);
        }
        ((Activity) mContext).runOnUiThread(() -> {
            // Clearing, refilling and notifying in a single UI-thread task means ListView never
            // sees the contents change without a matching notification.
            if (mHighlightsOptionModels != null) {
                mHighlightsOptionModels.clear();
            } else {
                mHighlightsOptionModels = new ArrayList<>();
            }
            mHighlightsOptionModels.addAll(newOptions);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getCount() {
        return mHighlightsOptionModels == null ? 0 : mHighlightsOptionModels.size();
    }

    @Override
    public Object getItem(int position) {
        if (mHighlightsOptionModels == null) {
            return null;
        } else if (position >= 0 && position < mHighlightsOptionModels.size()) {
            return mHighlightsOptionModels.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CameraSettingsModel settingsModel = (CameraSettingsModel) getItem(position);
        // A non-null convertView was built for the same view type as this position, so it already
        // holds the layout used by the matching case.
        View view = convertView;

        switch (getItemViewType(position)) {

            case ITEM_VIEW_TYPE_TEXT: {
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.camera_settings_list_item, parent, false);
                }

                TextView headLineTextView = view.findViewById(R.id.settings_item_headeline);
                TextView descpTextView = view.findViewById(R.id.settings_item_descp);

                String headline = settingsModel.getHeadLine();
                String descp = settingsModel.getDescription();

                // A null or empty headline is hidden with GONE so it takes no space; the
                // description below follows the same rule.
                if (headline != null && !headline.isEmpty()) {
                    headLineTextView.setVisibility(View.VISIBLE);
                } else {
                    headLineTextView.setVisibility(View.GONE);
                }

                if (descp != null && !descp.isEmpty()) {
                    descpTextView.setVisibility(View.VISIBLE);
                } else {
                    descpTextView.setVisibility(View.GONE);
                }

                headLineTextView.setText(headline);
                descpTextView.setText(descp);
                break;
            }

            case ITEM_VIEW_TYPE_SLIDER: {
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.camera_settings_list_slider_type, parent, false);
                }

                // The slider row binds only its headline here; anything else in that layout is
                // left as it was inflated or recycled.
                TextView headLineTextView = view.findViewById(R.id.settings_item_headeline);
                headLineTextView.setText(settingsModel.getHeadLine());
                break;

            }

            case ITEM_VIEW_TYPE_SWITCH: {
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.camera_settings_list_switch_type, parent, false);
                }

                TextView headLineTextView = view.findViewById(R.id.settings_headline);
                headLineTextView.setText(settingsModel.getHeadLine());

                // Without a model listener the switch is unwired and its position is left as it was.
                if (settingsModel.getOnCheckedChangeListener() != null) {
                    Switch simpleSwitch = view.findViewById(R.id.settings_switch);
                    simpleSwitch.setOnCheckedChangeListener(settingsModel.getOnCheckedChangeListener());
                    // The listener is attached before the switch is checked, so restoring the
                    // default calls the model's listener whenever the recycled switch held the
                    // other state.
                    simpleSwitch.setChecked(settingsModel.getDefaultSwitchPosition());
                } else {
                    ((Switch) view.findViewById(R.id.settings_switch)).setOnCheckedChangeListener(null);
                }
                break;

            }

            case ITEM_VIEW_TYPE_BUTTON: {
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.camera_settings_list_button_type, parent, false);
                }

                // A null button leaves the row unbound instead of throwing, so a layout without
                // settings_button still shows.
                Button button = view.findViewById(R.id.settings_button);

                if (button != null) {
                    button.setText(settingsModel.getHeadLine());
                    if (settingsModel.getOnClickListener() != null) {
                        button.setOnClickListener(settingsModel.getOnClickListener());
                    } else {
                        // Cleared when the model has no listener, so a recycled button cannot keep
                        // another row's action.
                        button.setOnClickListener(null);
                    }
                }
                break;
            }

            case ITEM_VIEW_TYPE_TEXT_BUTTON: {
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.camera_settings_list_text_button_type, parent, false);
                }


                Button button = view.findViewById(R.id.highlight_button);

                //Setting the Highlights description label
                TextView descriptionTextView = view.findViewById(R.id.highlight_descp);

                // INVISIBLE, unlike GONE, keeps the hidden view's space in the layout, so the
                // button and description swap places without moving other views.
                if (settingsModel.isEnabled()) {
                    descriptionTextView.setVisibility(View.INVISIBLE);
                    button.setVisibility(View.VISIBLE);

                    button.setText(settingsModel.getHeadLine());
                    if (settingsModel.getOnClickListener() != null) {
                        button.setOnClickListener(settingsModel.getOnClickListener());
                    } else {
                        button.setOnClickListener(null);
                    }
                } else {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);

                    // In the disabled state the button keeps its earlier text and listener, but an
                    // invisible view receives no clicks.
                    descriptionTextView.setText(settingsModel.getDescription());
                }

                break;
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of ITEM_VIEW_TYPE constants, because ListView keeps a separate
        // recycle pool for each type.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        CameraSettingsModel settingsModel = (CameraSettingsModel) getItem(position);

        if (settingsModel != null) {
            // Matching ignores case, so "Switch" and "SWITCH" both select the switch layout.
            if (settingsModel.getType().equalsIgnoreCase("slider")) {
                return ITEM_VIEW_TYPE_SLIDER;
            } else if (settingsModel.getType().equalsIgnoreCase("text")) {
                return ITEM_VIEW_TYPE_TEXT;
            } else if (settingsModel.getType().equalsIgnoreCase("switch")) {
                return ITEM_VIEW_TYPE_SWITCH;
            } else if (settingsModel.getType().equalsIgnoreCase("button")) {
                return ITEM_VIEW_TYPE_BUTTON;
            } else if (settingsModel.getType().equalsIgnoreCase("text_button")) {
                return ITEM_VIEW_TYPE_TEXT_BUTTON;
            }
        }

        // Unknown type strings and out-of-range positions fall back to BaseAdapter's default of 0,
        // which is ITEM_VIEW_TYPE_SLIDER, so such rows get the slider layout.
        return super.getItemViewType(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
