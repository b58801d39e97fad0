/*
 * Hosts one in-app web page whose URL and title resource id come in as Intent extras. The static
 * factories build those Intents and switch to the dev_ string resources whenever
 * HttpPostRequest.url contains "dev/". onCreate sets up the WebView and loads the URL. Its client
 * turns some navigations into an activity result or passes them to other apps. Page script reaches
 * WebAppInterface as "Android" to force a resync or to start syncPaymentGateways, which downloads
 * the gateways off the main thread, saves them, then sets a result and closes the activity.
 */
package com.bridenor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.bridenor.android.R;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.dao.User;
import com.bridenor.android.fragments.ProgressFragment;
import com.bridenor.android.http.HttpPostRequest;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;

public class WebviewActivity extends BridenorBaseActivity {

    /**
     * Extra key for the full URL string to load; an empty or missing value loads nothing and only
     * shows "No URL to load".
     */
    public static final String ARG_URL = "url";
    /**
     * Extra key for a string resource id rather than text; a missing extra reads as 0 and falls
     * back to app_name.
     */
    public static final String ARG_TITLE_ID = "title";

    private WebView webview;


    /**
     * HttpPostRequest.url is a static that may be null, and then the production help URL is
     * chosen.
     */
    public static Intent getHelpIntent(Context context) {

        String helpUrl;

        if (HttpPostRequest.url != null && HttpPostRequest.url.contains("dev/")) {
            helpUrl = context.getString(R.string.dev_url_help);
        } else {
            helpUrl = context.getString(R.string.url_help);
        }
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(ARG_TITLE_ID, R.string.title_help);
        intent.putExtra(ARG_URL, helpUrl);
        return intent;
    }

    /**
     * help_id is passed as a format argument, so the topic URL resource must hold a placeholder
     * for it; an id of 12 fills that slot to give the topic page's URL.
     */
    public static Intent getHelpIntent(Context context, int help_id) {

        String helpUrl;
        if (HttpPostRequest.url != null && HttpPostRequest.url.contains("dev/")) {
            helpUrl = context.getString(R.string.dev_url_help_topic, help_id);
        } else {
            helpUrl = context.getString(R.string.url_help_topic, help_id);
        }
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(ARG_TITLE_ID, R.string.title_help);
        intent.putExtra(ARG_URL, helpUrl);

        return intent;
    }

    /**
     * The URL becomes base + "?DB_ID=" + the user's db version + "&SID=" + the user's sid +
     * "&referer=" + referer, all taken from the User singleton at the moment of the call.
     */
    public static Intent getPaymentGatewaySetupIntent(Context context, String referer) {
        User user = User.getInstance();
        StringBuilder urlBuilder = new StringBuilder();
        if (HttpPostRequest.url != null && HttpPostRequest.url.contains("dev/")) {
            urlBuilder.append(context.getString(R.string.dev_url_payment_gateway_setup));
        } else {
            urlBuilder.append(context.getString(R.string.url_payment_gateway_setup));
        }

        urlBuilder
                .append("?DB_ID=").append(user.getDbVer())
                .append("&SID=").append(user.getSid())
                .append("&referer=").append(referer);
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(ARG_TITLE_ID, R.string.title_payment_gateway_setup);
        intent.putExtra(ARG_URL, urlBuilder.toString());

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int title = getIntent().getIntExtra(ARG_TITLE_ID, 0);

        if (title == 0) {
            title = R.string.app_name;
        }

        String url = getIntent().getStringExtra(ARG_URL);
        setTitle(getString(title));
        showBackButton(true);
        setActivityLayout(R.layout.activity_webview);
        webview = findViewById(R.id.webview);
        final ProgressBar progressBar = findViewById(R.id.progress);
        WebSettings settings = webview.getSettings();
        // JavaScript must be enabled for the page's scripts and for the WebAppInterface bridge
        // added at the end of onCreate to be callable.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);


        if (!TextUtils.isEmpty(url)) {
            webview.loadUrl(url);
        } else {
            showMessage("No URL to load");
        }
        // Returning true from shouldOverrideUrlLoading stops the WebView from loading that URL
        // itself; false lets it load in place.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("http") || url.startsWith("https")) {
                        if (url.endsWith("redirect.php")) {
                            setResult(SettingsActivity.RESULT_RESYNC);
                            finish();
                            return true;
                        }
                    } else {
                        // Non-web schemes: whatsapp links go to UpgradeActivity's share handler,
                        // and any other scheme is offered to other apps via ACTION_VIEW. If no app
                        // takes it, startActivity throws and false hands the URL back to the
                        // WebView.
                        if (url.startsWith("whatsapp://")) {
                            UpgradeActivity.handleWhatsAppShare(WebviewActivity.this, url);
                            return true;
                        }
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error only shows as a toast; the activity stays open on whatever the WebView
                // is displaying.
                Toast.makeText(WebviewActivity.this, "Error: " + description, Toast.LENGTH_LONG).show();
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar is re-shown on any update that arrives while it is hidden and hidden
                // again at 100, so each new page load shows it again.
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }

                super.onProgressChanged(view, progress);
            }

        });
        // Exposes this object's @JavascriptInterface methods to page script as window.Android.
        webview.addJavascriptInterface(new WebAppInterface(), "Android");

    }

    /**
     * Inner class so its bridge methods can call setResult and finish on the owning activity.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void forceSync() {
            setResult(SettingsActivity.RESULT_RESYNC);
            finish();
        }

        /** Called on the script bridge's thread; the sync's observer and progress need the main thread. */
        @JavascriptInterface
        public void UpdateGateways() {
            runOnUiThread(WebviewActivity.this::syncPaymentGateways);
        }
    }

    /**
     * Shows a progress fragment tagged "wait_progress" and observes a LiveData tied to this
     * activity's lifecycle. It fetches on networkIO, saves on diskIO and posts the response, and
     * the observer then pops the fragment, sets the result and finishes.
     */
    private void syncPaymentGateways() {
        ProgressFragment progressFragment = ProgressFragment.newInstance(getString(R.string.msg_updating_gateways));
        // Adding to the back stack is what lets popBackStackImmediate in the observer remove the
        // fragment.
        getSupportFragmentManager().beginTransaction().add(progressFragment, "wait_progress").addToBackStack(null).commit();
        MutableLiveData<Response> responseLiveData = new MutableLiveData<>();
        // postValue delivers the response on the main thread. The activity finishes in every case,
        // with RESULT_OK only for code 200; otherwise the server error is shown first.
        responseLiveData.observe(this, response -> {
            if (getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentByTag("wait_progress") != null) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            if (response != null && response.getCode() == 200) {
                setResult(RESULT_OK);
            } else {
                CommonUtils.showServerError(WebviewActivity.this, response);
            }
            finish();
        });
        AppExecutors.getInstance().networkIO().execute(() -> {
            Response response = StreetInvoiceAPI.syncPaymentGateways();
            // The save runs on diskIO and postValue comes after it, so the observer fires only
            // once saving has been attempted.
            AppExecutors.getInstance().diskIO().execute(() -> {
                if (response.getCode() == 200) {
                    try {
                        // initSync, savePaymentGateways and finishSync must run in this order. If
                        // saving throws, the exception is only printed and the 200 response is
                        // still posted, so RESULT_OK is still set.
                        SyncDAO.initSync();
                        SyncDAO.savePaymentGateways(response.getData().optJSONArray("payment_gateway"));
                        SyncDAO.finishSync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                responseLiveData.postValue(response);
            });
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first. Only when there is no history left does the
        // base class handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview.canGoBack()) {
                webview.goBack();
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Calls WebView.onPause by reflection; any failure is silently ignored.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webview, (Object[]) null);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Calls WebView.onResume by reflection, mirroring onPause; any failure is ignored.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(webview, (Object[]) null);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward history in the outgoing bundle before the base class
        // saves its own state.
        webview.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
