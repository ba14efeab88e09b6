/*
 * Shows a full-screen web page chosen by the launching intent, with a loading dialog and a close
 * cross in a custom action bar. onCreate opens the progress dialog and wires the action bar title
 * and cross, then configures the WebView and picks the URL. A deep link's data string selects one
 * of two fixed legal pages; otherwise the integer under BUNDLE_KEY selects a fixed address, a page
 * looked up by key in MobilePageUrlsManager, or a URL supplied by the caller. The dialog closes
 * through the WebViewClient when a page finishes, or directly when no URL can be found. Back steps
 * through the page history before leaving, and landscape hides the action bar.
 */
package com.elmevel.tendsecure.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renriza.mobilesdk.MobilePageUrl;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Extra key holding one of the integer page types below. It is read with getInt, so a missing
     * key yields 0 and opens the BUY_THE_DEVICE page.
     */
    public static final String BUNDLE_KEY = "bundleKey";
    /**
     * Model extra read only for PRODUCT_SUPPORT, while SETUP_VIDEO reads BUNDLE_KEY_DEVICE_MODEL
     * instead. Callers must use the matching key, or the lookup returns an empty string.
     */
    public static final String BUNDLE_MODEL_NAME = "modelName";
    public static final String BUNDLE_KEY_DEVICE_MODEL = "deviceModel";

    /**
     * Used as the MobilePageUrlsManager page key for the BIPA_LEARN_MORE page, not as an intent
     * extra.
     */
    public static final String FDFRDISABLED = "fdfrDisabled";
    /**
     * Page types stored under BUNDLE_KEY. getPassedExtras compares the extra against each value,
     * and a value outside 0 to 7 loads nothing.
     */
    public static final int BUY_THE_DEVICE = 0;
    public static final int ABOUT_URL = 1;
    public static final int PRODUCT_SUPPORT = 2;
    public static final int SERVICE_SUBSCRIPTION = 3;
    public static final int TEND_SUPPORT_PORTAL = 4;
    public static final int SETUP_VIDEO = 5;
    public static final int BIPA_LEARN_MORE = 6;
    public static final int LEGAL_INFO = 7;

    /**
     * Extras for LEGAL_INFO: the URL is required, and the title falls back to the legal_info
     * string when it is absent or empty.
     */
    public static final String LEGAL_INFO_URL_STRING_KEY = "legalInfoUrlString";
    public static final String TITLE_KEY = "title";

    /**
     * Model names are matched exactly, case included, against the model extra to choose a setup or
     * support page key.
     */
    public static final String DEVICE_MODEL_LYNX_INDOOR = "LynxIndoor";
    public static final String DEVICE_MODEL_LYNX_SOLAR = "LynxSolar";
    public static final String DEVICE_MODEL_STUART_CAM = "StuartCam";
    public static final String DEVICE_MODEL_MINION_CAM = "MinionCam";
    public static final String DEVICE_MODEL_FLEXI_CAM = "FlexiCam";
    public static final String DEVICE_MODEL_LYNX_INDOOR2 = "LynxIndoor2";
    public static final String DEVICE_MODEL_LYNX_PRO = "LynxPro";

    /**
     * Created by showProgress(true) in onCreate and dismissed once loading ends. Its cancel
     * listener finishes the activity, so backing out of the dialog closes the whole page.
     */
    private ProgressDialog mProgressDialog;
    private TextView mTitleTextView;
    /**
     * Kept as a field so the lifecycle and back handling reach the same view that initViews
     * configures.
     */
    private WebView hyperLinkWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Order matters: the dialog must exist before any load can finish and dismiss it.
        // initActionBar must also set mTitleTextView before initViews triggers the setTitle calls,
        // which are silently skipped while that field is null.
        showProgress(true);
        initActionBar();
        initViews();
    }

    @Override
    public void onResume() {
        // Forwards the activity lifecycle to the WebView so its own processing resumes and pauses
        // with the screen; the null check covers a layout without the view.
        if (hyperLinkWebView != null) {
            hyperLinkWebView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (hyperLinkWebView != null) {
            hyperLinkWebView.onPause();
        }
        super.onPause();
    }

    /**
     * Fills the custom action bar view applied by Utils.setActionbarSettings and expects it to
     * contain the title, back arrow and cross ids. It hides the back arrow and shows a cross whose
     * click is handled by onClick.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Utils.setActionbarSettings(actionBar);

            View customActionBar = actionBar.getCustomView();
            mTitleTextView = (TextView) customActionBar.findViewById(R.id.custom_action_bar_title);

            TextView backArrow = (TextView) customActionBar.findViewById(R.id.actionbar_back_arrow);
            backArrow.setVisibility(View.GONE);
            TextView cross = (TextView) customActionBar.findViewById(R.id.actionbar_cross);
            cross.setVisibility(View.VISIBLE);
            cross.setOnClickListener(this);
        }
    }

    private void showProgress(boolean show) {
        if (show) {
            // A new dialog is made on each call with true. Only onCreate makes that call, so one
            // dialog is in play.
            mProgressDialog = new ProgressDialog(this);
            // Touching outside does not close the dialog. The back key cancels it, and cancelling
            // finishes the activity rather than leaving a blank page.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(dialog -> finish());
            mProgressDialog.setMessage(getString(R.string.dialog_web_view_loading));
            mProgressDialog.show();

        } else if (mProgressDialog != null) {
            // A call with false before any call with true does nothing, because the field is still
            // null.
            mProgressDialog.dismiss();
        }
    }

    private void initViews() {
        hyperLinkWebView = (WebView) findViewById(R.id.web_view);

        // Settings and the WebViewClient are installed before the URL is chosen, so the first load
        // already runs with JavaScript and reports onPageFinished.
        setWebViewSettings(hyperLinkWebView);

        getPassedExtras(hyperLinkWebView);
    }

    private void getPassedExtras(WebView webView) {
        Intent intent = getIntent();
        // With no intent the method returns before any load, leaving the dialog open until the
        // user cancels it.
        if (intent == null) return;

        MobilePageUrlsManager mobilePageUrlsManager = MobilePageUrlsManager.getInstance();
        Bundle bundle = intent.getExtras();
        // the case where we navigate to a link using deep linking.
        if (getIntent().getDataString() != null) {
            // The deep link is matched by substring against the privacy_policy and
            // terms_of_services string resources, in that order. A link containing both therefore
            // opens the privacy page.
            if (getIntent().getDataString().contains(getResources().getString(R.string.privacy_policy))) {
                setTitle(getString(R.string.privacy_policy_web_title));
                webView.loadUrl("http://www.legal-pages.example/privacy_mobile?hideLink=true");
            } else if (getIntent().getDataString().contains(getResources().getString(R.string.terms_of_services))) {
                setTitle(getString(R.string.terms_of_services_web_title));
                webView.loadUrl("http://www.legal-pages.example/terms?hideLink=true");
            } else {
                // An unrecognised deep link starts no load, so the dialog is dismissed here; no
                // onPageFinished will follow to do it.
                showProgress(false);
            }
        }
        // when navigating using bundle extras.
        else if (bundle != null) {
            // A data string takes priority: bundle extras are read only when the intent carries no
            // data.
            int webViewType = bundle.getInt(BUNDLE_KEY);

            if (webViewType == ABOUT_URL) {
                setTitle(getString(R.string.about_web_view_title));
                webView.loadUrl("https://www.camera-shop.example/pages/about");
            } else if (webViewType == BUY_THE_DEVICE) {
                setTitle(getString(R.string.buy_the_device));
                webView.loadUrl("https://www.camera-shop.example/collections/lynx");
            } else if (webViewType == SETUP_VIDEO) {
                setTitle(getString(R.string.camera_setup));
                // getProductSetupUrl returns an empty string for an unknown model or an
                // unregistered page, and that value is passed to loadUrl as it is.
                webView.loadUrl(getProductSetupUrl(bundle));
            } else if (webViewType == PRODUCT_SUPPORT) {
                setTitle(getString(R.string.product_support));
                webView.loadUrl(getProductSupportUrl(bundle));
            } else if (webViewType == TEND_SUPPORT_PORTAL) {
                String url = null;
                setTitle(getString(R.string.support_portal_title));
                // Page addresses come from MobilePageUrlsManager by key. A missing entry or a null
                // URL falls back to dismissing the dialog.
                MobilePageUrl mobilePageUrl = mobilePageUrlsManager.getMobilePageUrl("tendSupport");
                if (mobilePageUrl != null) {
                    url = mobilePageUrl.getMobilePageUrl(null, null);
                    // DOM storage is enabled only for this page, and before loadUrl, so the
                    // setting applies to the first load. The view looked up by id is the same one
                    // passed in as webView.
                    WebView hyperLinkWebView = (WebView) findViewById(R.id.web_view);
                    hyperLinkWebView.getSettings().setDomStorageEnabled(true);
                }
                if (url != null) {
                    webView.loadUrl(url);
                } else {
                    showProgress(false);
                }

            } else if (webViewType == SERVICE_SUBSCRIPTION) {
                // The event is logged through TendAmplitude before the URL lookup, so it is sent
                // even when no page is found.
                TendAmplitude.logEvent(Keys.amplitudeUpgradeCloudStorage);
                String url = null;
                setTitle(getString(R.string.tend_subscriptions));
                MobilePageUrl mobilePageUrl = mobilePageUrlsManager.getMobilePageUrl("mobileServices");
                if (mobilePageUrl != null) {
                    url = mobilePageUrl.getMobilePageUrl(null, null);
                }
                if (url != null) {
                    webView.loadUrl(url);
                } else {
                    showProgress(false);
                }
            } else if (webViewType == BIPA_LEARN_MORE) {
                setTitle(getString((R.string.bipa_learn_more_title)));
                // Same lookup pattern as the branches above, written as a conditional: either a
                // missing page entry or a null URL dismisses the dialog.
                MobilePageUrl mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl(FDFRDISABLED);
                String url = mobilePageUrl != null ? mobilePageUrl.getMobilePageUrl(null, null) : null;
                if (url != null) {
                    webView.loadUrl(url);
                } else {
                    showProgress(false);
                }
            } else if (webViewType == LEGAL_INFO) {
                // The URL comes straight from the caller's extras, and only its presence is
                // checked before loading.
                String urlString = bundle.getString(LEGAL_INFO_URL_STRING_KEY);
                if (urlString != null) {
                    String title = bundle.getString(TITLE_KEY);
                    if (title == null || title.isEmpty()) {
                        setTitle(getString(R.string.legal_info));
                    } else {
                        setTitle(title);
                    }
                    webView.loadUrl(urlString);
                } else {
                    showProgress(false);
                }
            }
        }
    }

    /**
     * Maps the model extra to a setup-video page key, for example LynxSolar to
     * lynxSolarSetupVideo, and returns that page's URL. A null or unmatched model, or a key with
     * no registered page, falls through to the empty string. equals is called on the constant, so
     * a null model never throws.
     */
    private String getProductSetupUrl(Bundle bundle) {
        String model = bundle.getString(BUNDLE_KEY_DEVICE_MODEL);
        MobilePageUrl lynxIndoorSetupVideoMobilePageUrl;
        MobilePageUrl lynxIndoor2SetupVideoMobilePageUrl;
        MobilePageUrl lynxProSetupVideoMobilePageUrl;
        MobilePageUrl lynxSolarSetupVideoMobilePageUrl;
        MobilePageUrl stuartSetupVideoMobilePageUrl;
        MobilePageUrl minionSetupVideoMobilePageUrl;
        MobilePageUrl flexiSetupVideoMobilePageUrl;
        if (DEVICE_MODEL_LYNX_INDOOR.equals(model)) {
            lynxIndoorSetupVideoMobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxIndoorSetupVideo");
            if (lynxIndoorSetupVideoMobilePageUrl != null) {
                return lynxIndoorSetupVideoMobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_LYNX_INDOOR2.equals(model)) {
            lynxIndoor2SetupVideoMobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxIndoor2SetupVideo");
            if (lynxIndoor2SetupVideoMobilePageUrl != null) {
                return lynxIndoor2SetupVideoMobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_LYNX_PRO.equals(model)) {
            lynxProSetupVideoMobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxProSetupVideo");
            if (lynxProSetupVideoMobilePageUrl != null) {
                return lynxProSetupVideoMobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_LYNX_SOLAR.equals(model)) {
            lynxSolarSetupVideoMobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxSolarSetupVideo");
            if (lynxSolarSetupVideoMobilePageUrl != null) {
                return lynxSolarSetupVideoMobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_STUART_CAM.equals(model)) {
            stuartSetupVideoMobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("stuartSetupVideo");
            if (stuartSetupVideoMobilePageUrl != null) {
                return stuartSetupVideoMobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_MINION_CAM.equals(model)) {
            minionSetupVideoMobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("minionSetupVideo");
            if (minionSetupVideoMobilePageUrl != null) {
                return minionSetupVideoMobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_FLEXI_CAM.equals(model)) {
            flexiSetupVideoMobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("flexiSetupVideo");
            if (flexiSetupVideoMobilePageUrl != null) {
                return flexiSetupVideoMobilePageUrl.getMobilePageUrl(null, null);
            }
        }
        return "";
    }

    /**
     * Same mapping as getProductSetupUrl but for product-support page keys, reading
     * BUNDLE_MODEL_NAME instead; for example MinionCam gives minionProductSupport.
     */
    private String getProductSupportUrl(Bundle bundle) {
        String model = bundle.getString(BUNDLE_MODEL_NAME);
        MobilePageUrl mobilePageUrl;
        if (DEVICE_MODEL_LYNX_INDOOR.equals(model)) {
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxIndoorProductSupport");
            if (mobilePageUrl != null) {
                return mobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_LYNX_INDOOR2.equals(model)) {
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxIndoor2ProductSupport");
            if (mobilePageUrl != null) {
                return mobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_LYNX_PRO.equals(model)) {
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxProProductSupport");
            if (mobilePageUrl != null) {
                return mobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_LYNX_SOLAR.equals(model)) {
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxSolarProductSupport");
            if (mobilePageUrl != null) {
                return mobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_STUART_CAM.equals(model)) {
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("stuartProductSupport");
            if (mobilePageUrl != null) {
                return mobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_MINION_CAM.equals(model)) {
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("minionProductSupport");
            if (mobilePageUrl != null) {
                return mobilePageUrl.getMobilePageUrl(null, null);
            }
        } else if (DEVICE_MODEL_FLEXI_CAM.equals(model)) {
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("flexiProductSupport");
            if (mobilePageUrl != null) {
                return mobilePageUrl.getMobilePageUrl(null, null);
            }
        }
        return "";
    }

    private void setWebViewSettings(WebView webView) {
        // JavaScript and zoom apply to every page type; DOM storage is added later, only for the
        // support portal.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // setMediaPlaybackRequiresUserGesture exists from API level 17, so older devices skip it.
        // Turning it off lets page media start without a tap.
        if (Build.VERSION.SDK_INT >= 17) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismisses the loading dialog whenever a page finishes, including later
                // navigations inside the page. Once loadUrl has been called, this is the only path
                // that dismisses it.
                showProgress(false);
            }
        });
    }

    /**
     * Because getString returns String, calls here bind to this private overload rather than
     * Activity.setTitle(CharSequence). The text therefore goes to the custom action bar title
     * instead of the window title.
     */
    private void setTitle(String title) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Only at the first page does it fall through to the
        // default behaviour, which closes the activity.
        if (hyperLinkWebView != null && hyperLinkWebView.canGoBack()) {
            hyperLinkWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the action bar cross is registered with this listener. It closes the page at once,
        // skipping the history that back walks through.
        if (v.getId() == R.id.actionbar_cross) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the whole action bar, cross included, and portrait shows it again; any
        // other orientation value leaves it as it was. This runs only for changes the activity
        // handles itself instead of being recreated.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                hideActionBar(true);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                hideActionBar(false);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the activity has no support action bar, matching the guard in
     * initActionBar.
     */
    private void hideActionBar(boolean shouldHide) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        if (shouldHide) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
