/*
 * Turns an incoming intent with one of two custom URI schemes into an intent for the matching
 * in-app activity, carrying the same URI as its data.
 */
package com.elmevel.tendsecure.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elmevel.tendsecure.activity.TendPolicyActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;

public class LinkifyHelper {
    public static Intent getNewIntentIfFromCustomScheme(Context context, Intent intent) {
        try {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null) {
                    if (scheme.equals("com.elmevel.tendsecure.tendpolicy")) {
                        Intent newIntent = new Intent(context, TendPolicyActivity.class);
                        newIntent.setData(uri);
                        return newIntent;
                    } else if (scheme.equals("com.elmevel.tendsecure.webview")) {
                        Intent newIntent = new Intent(context, WebViewActivity.class);
                        newIntent.setData(uri);
                        return newIntent;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null means no match: no data, no scheme, another scheme, or any exception, including one
        // from a null intent. Callers must check for it.
        return null;
    }
}
