/*
 * The notification listener that Android binds once notification access is granted. Each
 * notification from a package ReceiptParser knows (a bank, Yappy or a mail app), posted while
 * capture is on and not before capture_since, goes through NotificationText.select. The reason is
 * kept in last_status and a line without message text in notification_trace. An accepted receipt
 * is keyed by its post, recorded once in ReceiptBook, shown as the last receipt, queued for the
 * relay while sending, and spoken when the capture policy lets this phone speak. Notifications
 * found by the rescan on connect are historical: recorded and queued, never spoken.
 */
package pa.qingdan.voicetest;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import pa.qingdan.cobros.NotificationText;
import pa.qingdan.cobros.ReceiptEvent;
import pa.qingdan.cobros.ReceiptParser;

public final class ReceiptListener extends NotificationListenerService {
    /**
     * True between onListenerConnected and onListenerDisconnected; MonitorService and the
     * diagnostics read it.
     */
    static volatile boolean connected;

    @Override
    public void onListenerConnected() {
        connected = true;
        try {
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) for (StatusBarNotification posted : active) handle(posted, true);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification posted) {
        handle(posted, false);
    }

    void handle(StatusBarNotification posted, boolean rescan) {
        String pkg = posted.getPackageName();
        boolean mail = ReceiptParser.isMailPackage(pkg);
        if (ReceiptParser.providerFor(pkg) == null && !mail) return;
        SharedPreferences prefs = Speech.prefs(this);
        long postTime = posted.getPostTime();
        if (!Relay.captures(this) || postTime < prefs.getLong("capture_since", 0)) return;
        Notification notification = posted.getNotification();
        Bundle extras = notification.extras;
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] texts = null;
        if (lines != null) {
            texts = new String[lines.length];
            for (int i = 0; i < lines.length; i++) texts[i] = string(lines[i]);
        }
        ReceiptParser.Result result;
        try {
            result = NotificationText.select(pkg, mail,
                    string(extras.getCharSequence(Notification.EXTRA_TITLE)),
                    string(extras.getCharSequence(Notification.EXTRA_TEXT)),
                    string(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)), texts);
        } catch (RuntimeException error) {
            result = null;
        }
        String reason = result == null ? "read-error" : result.reason;
        long now = System.currentTimeMillis();
        prefs.edit().putString("notification_trace", trace(prefs, ReceiptBook.format(now,
                        "MM-dd HH:mm:ss") + " " + pkg + " " + reason + (rescan ? " rescan" : "")))
                .putString("last_status", pkg + ": " + reason).apply();
        if (result == null || !result.accepted()) return;
        // A live post is not deferred, and a rescan computes the same key as the live post of the
        // same notification, so ReceiptBook keeps one row for both.
        String key = ReceiptEvent.key(pkg, postTime, notification.when, false, posted.getId());
        long time = ReceiptEvent.time(postTime, notification.when, false);
        boolean historical = ReceiptEvent.historical(now, postTime, time, postTime, rescan);
        if (!ReceiptBook.get(this).record(ReceiptBook.scope(this), key, time, result.provider,
                result.payer, result.cents, "")) return;
        String payer = result.payer == null ? "" : result.payer;
        prefs.edit().putString("last_receipt", (payer.isEmpty() ? "" : payer + " · ")
                        + result.provider + " " + ReceiptBook.money(result.cents))
                .putLong("last_time", time).apply();
        boolean sender = Relay.sender(this);
        if (sender) Relay.enqueue(this, result.provider, result.cents, result.payer, time, key,
                !historical, now);
        if (!historical && ReceiptCapturePolicy.speakLocal(prefs.getBoolean("enabled", false), sender))
            Speech.get(this).speak(result.provider, result.cents, false, result.payer);
    }

    private static String string(CharSequence value) {
        return value == null ? null : value.toString();
    }

    /**
     * The trace with line added, keeping the last 20 lines.
     */
    private static String trace(SharedPreferences prefs, String line) {
        String[] old = prefs.getString("notification_trace", "").split("\n");
        StringBuilder kept = new StringBuilder();
        for (int i = Math.max(0, old.length - 19); i < old.length; i++)
            if (!old[i].isEmpty()) kept.append(old[i]).append('\n');
        return kept.append(line).toString();
    }
}
