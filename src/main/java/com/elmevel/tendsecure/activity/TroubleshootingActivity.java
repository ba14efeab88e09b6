/*
 * Shows offline-camera troubleshooting instructions as HTML, choosing the text from a
 * TroubleshootingItem enum passed in the launch extras. The screen finishes immediately when no
 * item is available. The action bar title is the same for both items, and the back arrow closes
 * the screen.
 */
package com.elmevel.tendsecure.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.util.Utils;

public class TroubleshootingActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Extras key under which callers store the TroubleshootingItem value.
     */
    public static final String TROUBLESHOOTING_ITEM = "troubleshootingItem";

    public enum TroubleshootingItem {
        OFFLINE_CAMERA,
        OFFLINE_CAMERA_LYNX_SOLAR
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_offline_camera_troubleshooting);

        // Checked before any view setup, so initViews only runs when an item is present.
        if (getTroubleshootingItem() == null) {
            finish();
            return;
        }

        initActionBar();
        initViews();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            Utils.setActionbarSettings(actionBar);
            View view = actionBar.getCustomView();

            TextView mTitleTextView = view.findViewById(R.id.custom_action_bar_title);
            mTitleTextView.setText(getString(R.string.offline_icon_desc_default));

            TextView mBackArrowTextView = view.findViewById(R.id.actionbar_back_arrow);
            mBackArrowTextView.setOnClickListener(this);
        }
    }

    private void initViews() {
        TextView instruction = findViewById(R.id.instructions_body);

        // The item is read from the extras again here. OFFLINE_CAMERA falls through into default,
        // which only breaks, so each item gets exactly its own text.
        switch (getTroubleshootingItem()) {
            case OFFLINE_CAMERA_LYNX_SOLAR:
                instruction.setText(Html.fromHtml(getString(R.string.offline_camera_troubleshooting_instructions_lynx_solar)));
                break;
            case OFFLINE_CAMERA:
                instruction.setText(Html.fromHtml(getString(R.string.offline_camera_troubleshooting_instructions)));
            default:
                break;
        }
    }

    /**
     * Reads the enum from the extras and logs its name on every call.
     */
    private TroubleshootingItem getTroubleshootingItem() {
        TroubleshootingItem mTroublshootingItem = (TroubleshootingItem) this.getIntent().getExtras().get(TROUBLESHOOTING_ITEM);
        LogUtils.println("------- troublshootingItem: " + mTroublshootingItem.name());
        return mTroublshootingItem;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.actionbar_back_arrow) {
            finish();
        }

    }
}
