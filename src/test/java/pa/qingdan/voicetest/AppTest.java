/*
 * Base of the app's Robolectric tests: every test starts from the app's static state as a fresh
 * process has it, and helpers set what a test needs that only the host or the relay would set,
 * such as an active membership in the cached account.
 */
package pa.qingdan.voicetest;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Context context;

    @Before
    public void freshProcess() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Speech.class, "instance", null);
        ReflectionHelpers.setStaticField(ReceiptBook.class, "instance", null);
        ReflectionHelpers.setStaticField(EmbeddedVoice.class, "engine", null);
        ReflectionHelpers.setStaticField(MembershipSync.class, "running", false);
        ReflectionHelpers.setStaticField(MembershipSync.class, "identity", "");
        ReflectionHelpers.setStaticField(MembershipSync.class, "revision", "");
        Relay.stop();
        Relay.busy = Relay.sessionBlocked = Relay.sendOffline = false;
        Relay.retryAt = Relay.networkRetryAt = Relay.historyAt = Relay.membershipAt = 0;
        Relay.outboxInitialized = false;
        Relay.clearLivePollState();
        ReceiptListener.connected = false;
        MonitorService.running = false;
    }

    @After
    public void endProcess() {
        MembershipSync.foreground(context, false);
        Relay.stop();
    }

    /** Signs a cached account in with an active membership, as a paid relay account would. */
    void member(String user) throws Exception {
        Speech.prefs(context).edit().putString("relay_user", user).putString("relay_token", "token-" + user).commit();
        Speech.prefs(context).edit().putString(Relay.profile(context) + "_me", new JSONObject()
                .put("username", user)
                .put("membership", new JSONObject().put("type", "permanent").put("active", true))
                .toString()).commit();
    }

    /** WAV files handed to the player, in order. */
    final List<String> played = new ArrayList<>();

    /**
     * The phone's media volume is up and its player plays WAV files: 16-bit mono, so the data size
     * over twice the rate gives the duration.
     */
    void phonePlays() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            played.add(path);
            try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
                byte[] header = new byte[44];
                wav.readFully(header);
                assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
                int rate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16;
                assertEquals(22050, rate);
                int data = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16;
                assertTrue(data > 0);
                return new ShadowMediaPlayer.MediaInfo((int) (data * 1000L / (rate * 2)), 0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Lets queued speech finish and returns its last status. */
    static String settled(Context context) throws Exception {
        await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            String status = Speech.prefs(context).getString("voice_status", "");
            return status.startsWith("Reproducido") || status.startsWith("Error")
                    || status.startsWith("No se") || status.startsWith("Silenciado");
        });
        return Speech.prefs(context).getString("voice_status", "");
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
