package com.elmevel.tendsecure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view of the events page. Its full-screen video is handled by TendWebChromeClient.
 */
public class TendWebView extends WebView {

    public TendWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TendWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TendWebView(Context context) {
        super(context);
    }
}
