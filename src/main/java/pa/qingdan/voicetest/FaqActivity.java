/*
 * Shows the bundled help page for the chosen UI language in a WebView with JavaScript and file
 * access turned off, and fills in a description of the device. Every link the page follows is
 * intercepted by open. A boyin-help link is dispatched by its host to the permission screens, the
 * voice tab, feedback, the account screen or the eSpeak licence text. All other navigation is
 * cancelled.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class FaqActivity extends Activity {

    WebView web;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(web = new WebView(this));
        // Pads the WebView by the system window insets so content is not drawn under the status or
        // navigation bars; requestApplyInsets makes this run for the first layout.
        web.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        web.requestApplyInsets();
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setDefaultTextEncodingName("UTF-8");
        // Both overloads route to open: the request form is used on newer API levels and the
        // string form on older ones.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return open(r.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                return open(Uri.parse(u));
            }
        });
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The asset name depends on the saved ui_language, default es, for example
            // help/index-es.html; a language without a file throws and the activity closes.
            try (InputStream in = getAssets().open("help/index-" + Speech.prefs(this).getString("ui_language", "es") + ".html")) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1; ) {
                    out.write(b, 0, n);
                }
            }
            // HTML-escaped because the build strings are inserted straight into the page markup at
            // the {{DEVICE}} placeholder.
            String device = TextUtils.htmlEncode(Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE);
            String html = out.toString("UTF-8").replace("{{DEVICE}}", device);
            // The base URL only gives the inline page an https origin for resolving links; the
            // page content itself comes from html.
            web.loadDataWithBaseURL("https://help.boyin.local/", html, "text/html", "UTF-8", null);
        } catch (Exception ignored) {
            finish();
        }
    }

    boolean open(Uri uri) {
        if (!"boyin-help".equals(uri.getScheme())) {
            return true;
        }
        String host = uri.getHost();
        if ("permissions".equals(host)) {
            PermissionHelp.authorize(this);
            return true;
        }
        if ("background".equals(host)) {
            PermissionHelp.backgroundHelp(this);
            return true;
        }
        if ("display".equals(host)) {
            PermissionHelp.notificationDisplay(this);
            return true;
        }
        if ("voice".equals(host)) {
            Speech.prefs(this).edit().putBoolean("ui_fold_voice", true).apply();
            startActivity(new Intent(this, MainActivity.class).putExtra("tab", 2));
            return true;
        }
        if ("diagnostics".equals(host)) {
            PermissionHelp.diagnostics(this);
            return true;
        }
        if ("restricted".equals(host)) {
            PermissionHelp.restrictedHelp(this);
            return true;
        }
        if ("feedback".equals(host)) {
            startActivity(new Intent(this, FeedbackActivity.class));
            return true;
        }
        if ("license".equals(host)) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = getAssets().open("licenses/eSpeak-GPL.txt")) {
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) != -1; ) {
                        out.write(b, 0, n);
                    }
                }
                // The licence text is escaped and wrapped in a pre-wrap block, then shown in this
                // same WebView in place of the help page; a read error leaves the current page as
                // it is.
                String text = "<meta charset=\"utf-8\"><pre style=\"white-space:pre-wrap\">" + TextUtils.htmlEncode(out.toString("UTF-8")) + "</pre>";
                web.loadDataWithBaseURL("https://help.boyin.local/", text, "text/html", "UTF-8", null);
            } catch (Exception ignored) {
            }
            return true;
        }
        if ("account".equals(host)) {
            startActivity(new Intent(this, RelayActivity.class));
            return true;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The WebView is stopped and destroyed explicitly so it releases its resources when the
        // activity goes away.
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }
}
