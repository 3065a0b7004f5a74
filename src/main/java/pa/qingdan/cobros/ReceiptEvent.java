/*
 * Derives SHA-256 hex keys that identify a receipt notification event, picks the event's time, and
 * decides whether an event is historical. key and time share one rule: the event's own time is
 * used only when the event is deferred and that time is positive and at most 5 seconds after
 * posting. Otherwise the posting time is used. The legacy key format covers the first case, while
 * the second hashes a distinct prefix so the two formats never share an input string.
 */
package pa.qingdan.cobros;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ReceiptEvent {
    public static String legacyKey(String app, long posted, long when, long sequence) {
        return hash(app + "|" + (when > 0 ? when : posted) + "|" + sequence);
    }

    public static String key(String app, long posted, long when,
                             boolean deferred, long sequence) {
        // E.g. posted 1000 and when 4000 with deferred gives the legacy key on 4000; when 7000
        // exceeds 6000 and gives the posted-v2 key.
        if (deferred && when > 0 && when <= posted + 5_000) {
            return legacyKey(app, posted, when, sequence);
        }
        return hash("posted-v2|" + app + "|" + posted + "|" + sequence);
    }

    private static String hash(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Masking with 0xff keeps negative bytes at two lowercase hex digits, so the key is
            // always 64 characters.
            for (byte b : hash) out.append(String.format(Locale.US, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean historical(long now, long posted, long keyTime, long addedAt,
                                     boolean forced) {
        // Historical if forced, if the key time precedes posting, or if the key time or added time
        // lies more than 10 minutes before now.
        return forced || keyTime < posted
                || now - keyTime > 600_000 || now - addedAt > 600_000;
    }

    public static long time(long posted, long when, boolean deferred) {
        return deferred && when > 0 && when <= posted + 5_000 ? when : posted;
    }
}
