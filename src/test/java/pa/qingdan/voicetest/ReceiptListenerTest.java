/*
 * Drives ReceiptListener with notifications built as the system would post them. Setup signs in a
 * member, makes the player accept WAV files and record their paths in played, then creates the
 * listener service. posted builds a notification from a package, id, text and post time. today
 * reads the receipt book's count and total cents for today in the current scope. The tests cover
 * speaking a live receipt, rescanning on reconnect without speaking again, queuing for the relay
 * instead of speaking, and ignoring notifications outside the capture.
 */
package pa.qingdan.voicetest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReceiptListenerTest extends AppTest {
    ReceiptListener listener;

    @Before
    public void grantedListener() throws Exception {
        member("ana");
        phonePlays();
        listener = Robolectric.buildService(ReceiptListener.class).create().get();
    }

    /**
     * The same post time fills both the notification's when field and the post time, and the id
     * tells apart notifications from one package.
     */
    StatusBarNotification posted(String pkg, int id, String text, long postTime) {
        Notification notification = new Notification.Builder(context, "bank")
                .setContentTitle("Yappy").setContentText(text).setWhen(postTime).build();
        return new StatusBarNotification(pkg, pkg, id, null, 1000, 1, notification,
                Process.myUserHandle(), null, postTime);
    }

    /**
     * The result is {count, cents}, as the asserts read it.
     */
    long[] today() {
        return ReceiptBook.get(context).totals(ReceiptBook.scope(context),
                ReceiptBook.day(System.currentTimeMillis()));
    }

    @Test
    public void localReceiptIsRecordedSpokenAndARescanIsNeither() throws Exception {
        Speech.prefs(context).edit().putBoolean("enabled", true).commit();
        StatusBarNotification yappy = posted("com.yappy", 7,
                "Ana Pérez te envió US$12.50 por Yappy", System.currentTimeMillis());
        listener.onNotificationPosted(yappy);
        assertArrayEquals(new long[]{1, 1250}, today());
        assertEquals("Ana Pérez · yappy $12.50", Speech.prefs(context).getString("last_receipt", ""));
        assertEquals("Reproducido / 已播报", settled(context));
        assertEquals(1, played.size());

        // The already recorded notification and a new one are both active when the listener
        // connects. The rescan records only the new one, bringing the totals to 2 and 1550, and
        // speaks neither, so played stays at one file.
        shadowOf(listener).addActiveNotification(yappy);
        shadowOf(listener).addActiveNotification(posted("com.yappy", 8,
                "Luis te envió US$3.00 por Yappy", System.currentTimeMillis() - 1000));
        listener.onListenerConnected();
        assertTrue(ReceiptListener.connected);
        assertArrayEquals(new long[]{2, 1550}, today());
        settled(context);
        assertEquals(1, played.size());
        assertTrue(Speech.prefs(context).getString("notification_trace", "").contains("com.yappy accepted rescan"));
    }

    @Test
    public void sendingQueuesForTheRelayInsteadOfSpeaking() throws Exception {
        // With relay sending on, the receipt joins the relay queue as live delivery. Running the
        // looper once then leaves no voice status, so nothing was spoken.
        Speech.prefs(context).edit().putBoolean("relay_send", true).commit();
        listener.onNotificationPosted(posted("com.yappy", 9,
                "Ana te envió US$5.00 por Yappy", System.currentTimeMillis()));
        assertEquals(1, Relay.pending(context));
        JSONObject entry = Relay.queue(context).getJSONObject(0);
        assertEquals(500, entry.getLong("cents"));
        assertEquals("live", entry.getString("deliveryClass"));
        await(() -> true);
        assertFalse(Speech.prefs(context).contains("voice_status"));
    }

    @Test
    public void notificationsOutsideTheCaptureAreIgnored() throws Exception {
        // capture_since is now, so the minute-old receipt is ignored. The chat package is not a
        // source, and the outgoing payment is excluded; last_status keeps only that last
        // rejection.
        Speech.prefs(context).edit().putBoolean("enabled", true)
                .putLong("capture_since", System.currentTimeMillis()).commit();
        listener.onNotificationPosted(posted("com.yappy", 1, "Ana te envió US$5.00 por Yappy",
                System.currentTimeMillis() - 60_000));
        listener.onNotificationPosted(posted("com.example.chat", 2, "Ana te envió US$5.00 por Yappy",
                System.currentTimeMillis()));
        listener.onNotificationPosted(posted("com.yappy", 3, "Enviaste US$5.00 a Ana",
                System.currentTimeMillis()));
        assertArrayEquals(new long[]{0, 0}, today());
        assertEquals("com.yappy: excluded", Speech.prefs(context).getString("last_status", ""));
    }
}
