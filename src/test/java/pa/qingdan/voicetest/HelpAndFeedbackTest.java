/*
 * Robolectric tests of the two WebView screens, driving their WebViewClient directly as a tapped
 * link would. The help page is rendered in the chosen interface language, with the device
 * placeholder filled in. It handles its own link scheme: the license link loads the license text
 * into the same view, and the voice link opens MainActivity on tab 2 with the voice section
 * folded. The feedback page loads under the relay address stored in preferences and closes only
 * when a link leads back to the relay root.
 */
package pa.qingdan.voicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class HelpAndFeedbackTest extends AppTest {
    @Test
    @SuppressWarnings("deprecation")
    public void helpPageInTheChosenLanguageFollowsItsLinks() {
        // The language must be stored before the activity is built, because setup renders the
        // page.
        Speech.prefs(context).edit().putString("ui_language", "en").commit();
        FaqActivity help = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ShadowWebView page = shadowOf(help.web);
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Getting started and troubleshooting"));
        assertTrue(html.contains(Build.MODEL + " · Android"));
        assertFalse(html.contains("{{DEVICE}}"));

        // Calling shouldOverrideUrlLoading stands for a tap on that link inside the page.
        page.getWebViewClient().shouldOverrideUrlLoading(help.web, "boyin-help://license");
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("GNU GENERAL PUBLIC LICENSE"));

        page.getWebViewClient().shouldOverrideUrlLoading(help.web, "boyin-help://voice");
        Intent voice = shadowOf(help).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals(2, voice.getIntExtra("tab", 0));
        assertTrue(Speech.prefs(context).getBoolean("ui_fold_voice", false));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void feedbackFormLoadsUnderTheRelayAndClosesAtItsRoot() {
        // The base URL below is this address with feedback.html?app=1 appended after its trailing
        // slash.
        Speech.prefs(context).edit().putString("relay_url", "https://localhost:8443/").commit();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        WebView web = ReflectionHelpers.getField(feedback, "web");
        ShadowWebView page = shadowOf(web);
        assertEquals("https://localhost:8443/feedback.html?app=1", page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("fetch(\"/v1/feedback\""));
        // Another path under the relay leaves the form open; only the bare root closes it.
        page.getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/v1/other");
        assertFalse(feedback.isFinishing());
        page.getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/");
        assertTrue(feedback.isFinishing());
    }
}
