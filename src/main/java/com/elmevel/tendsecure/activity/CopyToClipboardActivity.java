/*
 * Acts as a share target: when started with ACTION_SEND it copies the EXTRA_TEXT value to the
 * clipboard as plain text labelled "Video Link", logs it, and then finishes, never setting a
 * layout.
 */
package com.elmevel.tendsecure.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.renriza.mobilesdk.LogUtils;

public class CopyToClipboardActivity extends AppCompatActivity {
    private static final String TAG = "CopyToClipboardActivity";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                // A missing extra gives null text, which is still put on the clipboard.
                String shareLink = getIntent().getStringExtra(Intent.EXTRA_TEXT);

                // Copy the shared link to the clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Video Link", shareLink);
                clipboard.setPrimaryClip(clip);
                LogUtils.println(TAG, "newShareLink => " + shareLink);
            }
        }
        // Reached for every intent, including ones with other actions, so the activity never stays
        // open.
        finish();
    }
}
