/*
 * Runs the app's speech path on one phone set up with member("ana") and speech enabled. speak
 * clears voice_status, asks Speech to announce a receipt and returns the status that settled gives
 * back. The tests check that embedded synthesis is cached and reused, that preparing voice data
 * again forces a fresh synthesis, and that an install fails when an extracted file changes before
 * it is checked.
 */
package pa.qingdan.voicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SpeechTest extends AppTest {
    @Before
    public void phone() throws Exception {
        member("ana");
        Speech.prefs(context).edit().putBoolean("enabled", true).commit();
        phonePlays();
    }

    SharedPreferences prefs() {
        return Speech.prefs(context);
    }

    String speak(long cents) throws Exception {
        // Removing the old status first means a status left by an earlier call is not taken for
        // this call's result.
        prefs().edit().remove("voice_status").commit();
        Speech.get(context).speak("yappy", cents, false, "Ana");
        return settled(context);
    }

    @Test
    public void embeddedVoiceSynthesizesPlaysAndCaches() throws Exception {
        assertEquals("Reproducido / 已播报", speak(1250));
        assertTrue(played.get(0).contains("receipt-voice-"));
        // The first announcement misses the cache and saves its audio; repeating the same amount
        // then hits the cache.
        assertFalse(prefs().getBoolean("voice_cache_hit", true));
        assertTrue(prefs().getBoolean("voice_cache_saved", false));
        assertEquals("Reproducido / 已播报", speak(1250));
        assertTrue(prefs().getBoolean("voice_cache_hit", false));
    }

    @Test
    public void voiceDataResetSynthesizesAgain() throws Exception {
        assertEquals("Reproducido / 已播报", speak(1250));
        Speech.prepareVoiceData(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A different amount after the reset. A cache miss and two plays in all show that both
        // announcements were synthesized.
        assertEquals("Reproducido / 已播报", speak(990));
        assertFalse(prefs().getBoolean("voice_cache_hit", true));
        assertEquals(2, played.size());
    }

    @Test
    public void installRefusesVoiceDataThatNoLongerMatchesItsManifest() throws Exception {
        // Reads one entry of the bundled archive byte by byte to learn its uncompressed size.
        long size = 0;
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("voices/espeak-data.zip"))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().equals("espeak-ng-data/af_dict")) while (zip.read() != -1) size++;
        }
        File extracted = new File(context.getFilesDir(), "embedded-voice-install/espeak-ng-data/af_dict");
        long full = size;
        // Changes one file once it is extracted, before the install checks it against the manifest.
        long until = System.currentTimeMillis() + 30_000;
        Thread tamper = new Thread(() -> {
            // Spins until the extracted copy reaches the full size, giving up after 30 s, then
            // appends one byte so the file no longer matches.
            while (extracted.length() != full) {
                if (System.currentTimeMillis() > until) return;
                Thread.onSpinWait();
            }
            try (FileOutputStream out = new FileOutputStream(extracted, true)) {
                out.write(1);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // A daemon thread, so one still spinning cannot keep the JVM alive.
        tamper.setDaemon(true);
        tamper.start();
        Speech.get(context);
        assertTrue(settled(context).startsWith("No se pudo preparar la voz / 内置语音准备失败，请重试: IOException"));
        tamper.join(1000);
    }
}
