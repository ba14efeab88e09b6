/*
 * Moves a page's full-screen video out of the web view's layout and back. onShowCustomView stores
 * the view and its callback, hides nonVideoLayout and fills videoLayout with the video.
 * onHideCustomView undoes those steps, tells the web view through the stored callback, clears the
 * state and returns focus. mIsVideoFullscreen links the two calls, so a second show is refused and
 * a hide with nothing shown does nothing.
 */
package com.elmevel.tendsecure.util;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.elmevel.tendsecure.view.TendWebView;

/**
 * Chrome client that plays a page's video in full screen: the video view is shown in videoLayout
 * while nonVideoLayout is hidden, and the callback is told each time this switches.
 */
public class TendWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View mNonVideoLayout;
    private final ViewGroup mVideoLayout;
    private final View mLoadingView;
    private final TendWebView mWebView;

    private boolean mIsVideoFullscreen;
    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public TendWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, TendWebView webView) {
        this.mNonVideoLayout = nonVideoLayout;
        this.mVideoLayout = videoLayout;
        this.mLoadingView = loadingView;
        this.mWebView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mIsVideoFullscreen) {
            // Only one video can be shown; the new one is refused at once.
            callback.onCustomViewHidden();
            return;
        }

        mIsVideoFullscreen = true;
        mVideoView = view;
        mVideoViewCallback = callback;

        // INVISIBLE rather than GONE keeps the page layout measured in its place while the video
        // covers it.
        mNonVideoLayout.setVisibility(View.INVISIBLE);
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (!mIsVideoFullscreen) {
            return;
        }

        mVideoLayout.setVisibility(View.INVISIBLE);
        // The views are swapped back before the web view is told that the custom view is gone.
        mVideoLayout.removeView(mVideoView);
        mNonVideoLayout.setVisibility(View.VISIBLE);

        if (mVideoViewCallback != null) {
            mVideoViewCallback.onCustomViewHidden();
        }

        // Clearing the state here lets the next onShowCustomView be accepted, and it drops the
        // reference to the removed video view.
        mIsVideoFullscreen = false;
        mVideoView = null;
        mVideoViewCallback = null;
        // Focus goes back to the web view, which lost sight of it while the video layout was in
        // front.
        mWebView.requestFocus();

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Without a loading view, the WebChromeClient default is used.
        if (mLoadingView == null) {
            return super.getVideoLoadingProgressView();
        }
        mLoadingView.setVisibility(View.VISIBLE);
        return mLoadingView;
    }
}
