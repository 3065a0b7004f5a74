/*
 * Polls the relay's membership watch endpoint on one shared scheduled thread while the user is
 * logged in and either an activity is in the foreground or MonitorService is running. Each
 * returned membership replaces the one in the cached profile. The returned revision is sent back
 * as the after parameter on the next request. running keeps a single loop alive, and identity
 * resets the revision whenever the profile or token changes.
 */
package pa.qingdan.voicetest;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class MembershipSync {
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guarded by the class lock; set by start() and cleared by poll() when the loop ends.
     */
    private static boolean running;
    private static String identity = "";
    private static String revision = "";
    private static volatile boolean foreground;

    static void foreground(Context context, boolean active) {
        foreground = active;
        if (active) start(context);
    }

    static synchronized void start(Context context) {
        if (running || !Relay.logged(context)) return;
        running = true;
        Context app = context.getApplicationContext();
        // The application context is captured so the endless loop does not hold an activity.
        worker.execute(() -> poll(app));
    }

    private static boolean wanted(Context context) {
        return Relay.logged(context) && (foreground || MonitorService.running);
    }

    private static void poll(Context context) {
        if (!wanted(context)) {
            // Clearing running under the same lock as start() lets a later start() launch a fresh
            // loop.
            synchronized (MembershipSync.class) { running = false; }
            return;
        }
        // Default pause between requests; a 404 stretches it to 15 s, and a new revision or an
        // account switch shortens it to 0.
        long delay = 3000;
        String profile = "";
        String token = "";
        try {
            profile = Relay.profile(context);
            token = TokenVault.read(context);
            String next = profile + "|" + token;
            if (!next.equals(identity)) {
                identity = next;
                revision = "";
            }
            JSONObject result = Relay.request(Speech.prefs(context).getString("relay_url", ""),
                    token, "/v1/membership/watch?after=" + revision, null);
            // If the account changed during the request, the answer is discarded and the poll
            // repeats at once for the new identity.
            if (!Relay.logged(context) || !profile.equals(Relay.profile(context))
                    || !token.equals(TokenVault.read(context))) {
                revision = "";
                delay = 0;
            } else if (result.optJSONObject("membership") != null) {
                // Locks on Relay.class so this read-modify-write of the cached profile does not
                // interleave with other writers that use the same lock.
                synchronized (Relay.class) {
                    JSONObject cached = Relay.cachedMe(context);
                    cached.put("membership", result.getJSONObject("membership"));
                    Relay.rememberMe(context, cached);
                    if (Membership.allowed(context)) Relay.networkRetryAt = 0;
                }
                revision = result.optString("revision", "");
                if (!revision.isEmpty()) delay = 0;
            }
        } catch (Exception error) {
            if (error instanceof Relay.ApiError && ((Relay.ApiError) error).code == 404)
                delay = 15000;
            // A 401 expires the session only if the same profile and token are still in use, so a
            // token replaced during the request is not expired.
            if (error instanceof Relay.ApiError && ((Relay.ApiError) error).code == 401
                    && Relay.logged(context) && profile.equals(Relay.profile(context))) {
                try {
                    if (token.equals(TokenVault.read(context))) Relay.expired(context);
                } catch (Exception ignored) { }
            }
        }
        // The loop always reschedules itself; it ends only through the wanted() check at the top.
        worker.schedule(() -> poll(context), delay, TimeUnit.MILLISECONDS);
    }
}
