/*
 * Switches the ui_language preference to check that texts follow Spanish, Chinese and English, and
 * checks the rules AppRelease applies to update server and download addresses.
 */
package pa.qingdan.voicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UiTest extends AppTest {
    void language(String code) {
        Speech.prefs(context).edit().putString("ui_language", code).commit();
    }

    @Test
    public void textsFollowTheInterfaceLanguage() {
        // The first line holds a Spanish and a Chinese half separated by " / ". clean keeps the
        // half for the current language, or gives an English text, and passes the second line
        // through unchanged.
        String bilingual = "Prueba de 24 horas / 24小时试用\n2026-12-16 10:00 (UTC-5)";
        assertEquals("Voz", Ui.t(context, "Voz", "语音"));
        assertEquals("Prueba de 24 horas\n2026-12-16 10:00 (UTC-5)", Ui.clean(context, bilingual));
        language("zh");
        assertEquals("语音", Ui.t(context, "Voz", "语音"));
        assertEquals("24小时试用\n2026-12-16 10:00 (UTC-5)", Ui.clean(context, bilingual));
        language("en");
        assertEquals("Voice", Ui.t(context, "Voz", "语音"));
        assertEquals("24-hour trial\n2026-12-16 10:00 (UTC-5)", Ui.clean(context, bilingual));
        assertEquals("Speech error: -3", Ui.clean(context, "Error de voz: -3"));
        assertEquals("Open https://relay.example/ in your browser.",
                Ui.t(context, "Abre https://relay.example/ en tu navegador.", "请在浏览器打开 https://relay.example/"));
    }

    @Test
    public void releaseAddressesStayOnTheUpdateServer() {
        // server trims the spaces and the trailing slash, and rejects plain http or any path after
        // the host.
        assertEquals("https://relay.example", AppRelease.server(" https://relay.example/ "));
        assertThrows(IllegalArgumentException.class, () -> AppRelease.server("http://relay.example"));
        assertThrows(IllegalArgumentException.class, () -> AppRelease.server("https://relay.example/app"));
        AppRelease release = new AppRelease("2.0", 20, "/download/app.apk");
        assertEquals("https://relay.example/download/app.apk", release.downloadUrl("https://relay.example"));
        // newerThan is a strict comparison of version codes, so 20 is not newer than 20.
        assertEquals(true, release.newerThan(19));
        assertEquals(false, release.newerThan(20));
        // A path starting with "//" would name another host, and a path without a leading "/" is
        // refused as well.
        assertThrows(IllegalArgumentException.class,
                () -> new AppRelease("2.0", 20, "//evil.example/app.apk").downloadUrl("https://relay.example"));
        assertThrows(IllegalArgumentException.class,
                () -> new AppRelease("2.0", 20, "download").downloadUrl("https://relay.example"));
    }
}
