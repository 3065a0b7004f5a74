/*
 * Opens the feedback form inside a WebView placed below a back button. The form is bundled as an
 * asset for each UI language. The page is loaded with the relay server's address as its base URL,
 * so its scripts and storage run under that origin. Every navigation it attempts is cancelled, and
 * a move to the root path closes the screen.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class FeedbackActivity extends Activity {

    private WebView web;
    private String base;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this);
        Ui.screen(this, root);
        Ui.button(this, root, Ui.t(this, "Volver", "返回"), false, this::finish);
        // base is the stored address as Relay.address normalises it; if that throws, the fixed
        // default is used, so base never keeps an unparsed value.
        String url = Speech.prefs(this).getString("relay_url", "https://relay.example");
        try {
            base = Relay.address(url);
        } catch (Exception ignored) {
            base = "https://relay.example";
        }
        web = new WebView(this);
        // A height of 0 with weight 1 lets the WebView fill whatever space the back button leaves
        // in the column.
        root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(false);
        s.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return navigate(r.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                return navigate(Uri.parse(u));
            }
        });
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String language = Speech.prefs(this).getString("ui_language", "es");
            try (InputStream in = getAssets().open("feedback/" + language + ".html")) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1; ) {
                    out.write(b, 0, n);
                }
            }
            // Content comes from the asset; base plus /feedback.html?app=1 only sets the document
            // URL and origin that the page's relative requests resolve against.
            web.loadDataWithBaseURL(base + "/feedback.html?app=1", out.toString("UTF-8"), "text/html", "UTF-8", null);
        } catch (Exception ignored) {
            // A missing language file or a read error shows the unavailable message and closes the
            // screen.
            Ui.message(this, "Servicio temporalmente no disponible", "暂时无法打开，请重试");
            finish();
        }
    }

    private boolean navigate(Uri uri) {
        if ("/".equals(uri.getPath())) {
            finish();
            return true;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }
}
