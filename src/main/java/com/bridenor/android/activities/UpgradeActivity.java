package com.bridenor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.User;
import com.bridenor.android.fragments.UpgradeWebView;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.CommonUtils;

/**
 * The account's plan page on the backend, in UpgradeWebView. Opened for a feature the plan lacks
 * (extra feature: its name, or arg_message: the whole text), or to manage the plan (upgrade), with
 * upgrade_goto_label as the page anchor. A page that ends at redirect.php has changed the plan: the
 * screen closes with 11 so that the caller syncs the new plan flags.
 */
public class UpgradeActivity extends BridenorBaseActivity {

    private boolean webViewReady;

    /**
     * Opens a whatsapp:// link in WhatsApp, or offers its text to any app that can share it.
     */
    public static void handleWhatsAppShare(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (CommonUtils.isCallable(intent, context.getPackageManager())) {
            context.startActivity(intent);
        } else {
            CommonsDAO.share(context, Uri.parse(url).getQueryParameter("text"), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.activity_upgrade);
        setTitle(R.string.manage_my_plan);
        showBackButton(true);
        String feature = getIntent().getStringExtra("feature");
        String message = getIntent().getStringExtra("arg_message");
        if (!TextUtils.isEmpty(feature)) {
            message = getString(R.string.upgrade_feature_message, feature);
        }
        TextView txtMessage = findViewById(R.id.txt_message);
        txtMessage.setText(message);
        txtMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.upgrade_container, new UpgradeWebView()).commit();
        }
    }

    /**
     * The fragment's view exists from onStart on, so the page is loaded here, once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        WebView webView = findViewById(R.id.webview);
        if (webViewReady || webView == null) {
            return;
        }
        webViewReady = true;
        findViewById(R.id.progress).setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("whatsapp://")) {
                    handleWhatsAppShare(UpgradeActivity.this, url);
                    return true;
                }
                if (url.endsWith("redirect.php")) {
                    setResult(SettingsActivity.RESULT_RESYNC);
                    finish();
                    return true;
                }
                return false;
            }
        });
        User user = User.getInstance();
        String label = getIntent().getStringExtra("upgrade_goto_label");
        String feature = getIntent().getStringExtra("feature");
        String url = getString(R.string.url_upgrade_plan)
                .replace(getString(R.string.key_express_url), SharedPreferenceUtil.getString("key_server", ""))
                + "?DB_ID=" + user.getDbVer() + "&SID=" + user.getSid()
                + "&feature=" + (feature == null ? "" : Uri.encode(feature))
                + (TextUtils.isEmpty(label) ? "" : label);
        webView.loadUrl(url);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
