/*
 * Runs the phone side of a cloud relay: a sending phone queues captured payment notifications and
 * posts them, and a receiving phone polls for receipts, records them, speaks them and acknowledges
 * the server cursor. Nearly all state sits in SharedPreferences under keys prefixed by a profile
 * string built from the server URL and user name, with static fields mirroring the parts the tick
 * loop reads often. start schedules tick on one worker thread about once a second. Each tick
 * refreshes membership, drains the outbox, syncs history, then polls a route chosen from the
 * pending reset state (binding floor, ten-minute recovery window, serial). Login, logout and
 * activation bump a generation counter so that queued speech callbacks from an older session drop
 * out.
 */
package pa.qingdan.voicetest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared listener/sender client for Boyin's cloud relay. */
final class Relay {
    /**
     * Width of the receiver lookback window: 10 × 60 × 1000 = 600,000 ms. receiverRecoverySince
     * subtracts it from the current reset clock.
     */
    static final long RECEIVER_RECOVERY_MS = 10L * 60L * 1000L;

    /**
     * One thread runs every tick, account call, login and logout in turn, so these never overlap.
     * Speech callbacks also hop back onto it before they acknowledge.
     */
    static final ScheduledExecutorService worker=
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Reply callbacks, speech and service starts are posted here so they run on the main looper
     * and not on the worker.
     */
    static final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Handle of the repeating tick. When it is null or cancelled, start schedules a fresh loop.
     */
    static ScheduledFuture<?> timer;
    /**
     * busy is true while a receipt waits to be spoken and blocks further receiving. sessionBlocked
     * forces logged() false during login activation. sendOffline is set on transport failures and
     * cleared by any successful request. The three reset flags mirror the persisted reset_pending,
     * reset_binding and reset_recovery keys.
     */
    static volatile boolean busy,sessionBlocked,sendOffline,
            liveReset,bindingReset,recoveryReset;
    /**
     * retryAt, networkRetryAt and historyAt are wall-clock deadlines in ms. membershipAt is
     * compared against SystemClock.elapsedRealtime, so changing the wall clock does not move it.
     */
    static long retryAt,networkRetryAt,historyAt,membershipAt;
    /**
     * -1 means no binding floor or no recovery start. resetSerial is the persisted serial that the
     * latest reset request was tagged with.
     */
    static volatile long acceptedFloor=-1,historySince=-1,resetSerial;
    /**
     * Guards initializeOutbox so the queue migration runs once until a login or abort clears the
     * flag.
     */
    static boolean outboxInitialized;
    /**
     * Incremented on login, logout, suspension and abort. Speech callbacks capture it and do
     * nothing if it has changed by the time they run.
     */
    static int generation;
    /**
     * Makes start request the service-start recovery only once per start/stop cycle. stop clears
     * it.
     */
    static boolean serviceRecoveryRequested;

    /**
     * Profile of the currently stored server URL and user. Both default to empty, so a logged-out
     * device still gets a fixed profile string.
     */
    static String profile(Context context){
        return profile(Speech.prefs(context).getString("relay_url", ""),
                Speech.prefs(context).getString("relay_user", ""));
    }

    static String profile(String url, String user){
        return "relay_profile_" + Uri.encode(url.toLowerCase(Locale.ROOT) + "|"
                + user.toLowerCase(Locale.ROOT));
    }

    /**
     * Used by login to decide whether a new credential belongs to the same user and server as the
     * stored one.
     */
    static boolean sameProfile(Context context, String url, String user){
        return profile(context).equals(profile(url, user));
    }

    /**
     * Every reset, baseline and serial key below goes through this, so switching profile switches
     * to a separate set of reset state.
     */
    static String liveKey(Context context, String suffix){
        return profile(context) + "_live_" + suffix;
    }

    /**
     * True once rememberMe has stored a positive server time for this profile. It only changes the
     * clock label written into diagnostics.
     */
    static boolean serverClockReady(Context context){
        return Speech.prefs(context).getLong(profile(context) + "_server_time", 0) > 0;
    }

    /**
     * Every reset window and poll timestamp is taken from Membership.now, not straight from
     * System.currentTimeMillis.
     */
    static long resetNow(Context context){
        return Membership.now(context);
    }

    /**
     * Label stored beside poll and reset times to show which clock produced them.
     */
    static String resetClockSource(Context context){
        return serverClockReady(context) ? "server-calibrated" : "wall-fallback";
    }

    /**
     * In-memory copy of the last successful live-poll time, tagged with the profile it was loaded
     * for. An empty profile string forces a reload on the next read.
     */
    static String livePollMemoryProfile = "";
    static long livePollMemorySuccess = -1;

    static String lastLivePollKey(Context context){
        return profile(context) + "_last_live_poll_server_time";
    }

    /**
     * -1 when this profile has never persisted a successful poll.
     */
    static synchronized void reloadLivePollState(Context context){
        livePollMemoryProfile = profile(context);
        livePollMemorySuccess = Speech.prefs(context).getLong(lastLivePollKey(context), -1);
    }

    static synchronized void clearLivePollState(){
        livePollMemoryProfile = "";
        livePollMemorySuccess = -1;
    }

    /**
     * Reloads lazily whenever the active profile differs from the cached one, so after a switch
     * the cached time never comes from another account.
     */
    static synchronized long lastLivePollSuccess(Context context){
        if (!profile(context).equals(livePollMemoryProfile))
            reloadLivePollState(context);
        return livePollMemorySuccess;
    }

    /**
     * Taken just before the poll request, so that a failing poll can report when it started.
     */
    static long beginLivePoll(Context context){
        return resetNow(context);
    }

    /**
     * The in-memory time is always updated. The persisted time is written only when
     * shouldPersistLivePoll agrees, together with the clock label and removal of the started
     * marker. A failed commit throws LocalStateError into tick's catch, and tick then records the
     * poll start as a disconnect.
     */
    static synchronized void livePollSucceeded(Context context,
                                               boolean persistAudit)
            throws LocalStateError {
        String activeProfile=profile(context);
        if (!activeProfile.equals(livePollMemoryProfile)) reloadLivePollState(context);
        long success=resetNow(context);
        long durable=Speech.prefs(context).getLong(
                lastLivePollKey(context), -1);
        livePollMemorySuccess=success;
        // Throttles writes. With durable 100,000 and success 120,000 and no audit, the 20,000 ms
        // gap is under 30,000, so nothing is written.
        if (!shouldPersistLivePoll(success, durable, persistAudit)) return;
        if (!Speech.prefs(context).edit().putLong(
                lastLivePollKey(context), success).putString(
                        activeProfile + "_live_poll_clock",
                        resetClockSource(context)).remove(
                                activeProfile + "_live_poll_started").commit())
            throw new LocalStateError(
                    "No se guardó el sondeo / 无法保存轮询边界");
    }

    /**
     * Records a binding reset after the server accepts a link. If a receiver recovery is already
     * pending, it is kept and merged into the reason rather than replaced. The static mirrors are
     * set first, then everything is committed under reset_version 3 with a new serial.
     */
    static synchronized void requestBindingReset(Context context, long floor){
        long requestedAt=System.currentTimeMillis();
        SharedPreferences preferences=Speech.prefs(context);
        boolean alreadyPending=preferences.getBoolean(liveKey(context,"reset_pending"),false);
        int previousVersion=preferences.getInt(liveKey(context,"reset_version"),0);
        long previousFloor=preferences.getLong(liveKey(context,"reset_floor"),-1);
        long previousSince=preferences.getLong(liveKey(context,"reset_since"),-1);
        // The new serial lets liveRequestApplied tell whether a poll that began earlier still
        // matches the latest request.
        long serial=RelayRecoveryPolicy.nextSerial(
                preferences.getLong(liveKey(context,"reset_serial"),0));
        boolean recovery=RelayRecoveryPolicy.recoveryPending(alreadyPending,
                previousVersion,preferences.getBoolean(
                        liveKey(context,"reset_recovery"),false),
                previousFloor,previousSince);
        String reasonValue=preferences.getString(liveKey(context,"reset_reason"),
                "receiver-recovery");
        // If a merged binding reason is already stored, it is reused as it is. Otherwise the
        // stored recovery reason is combined with the binding flag. Without a pending recovery the
        // reason is plain binding-accepted.
        String reason=recovery?(reasonValue.startsWith("binding-accepted+")
                        ?reasonValue:RelayRecoveryPolicy.combinedReason(true,reasonValue))
                :"binding-accepted";
        liveReset=true;
        bindingReset=true;
        recoveryReset=recovery;
        acceptedFloor=floor;
        // Clearing historySince makes the next receiptRequest open a new recovery window, not
        // reuse an old one.
        historySince=-1;
        resetSerial=serial;
        // The ready flag is dropped only when a recovery is pending. A plain binding reset keeps
        // whatever baseline state was stored. reset_since is removed for the same reason
        // historySince is cleared.
        SharedPreferences.Editor edit=preferences.edit()
                .putInt(liveKey(context,"reset_version"),3)
                .putLong(liveKey(context,"reset_serial"),serial)
                .putBoolean(liveKey(context,"ready"),
                        recovery?false:preferences.getBoolean(
                                liveKey(context,"ready"),false))
                .putBoolean(liveKey(context,"reset_pending"),true)
                .putBoolean(liveKey(context,"reset_binding"),true)
                .putBoolean(liveKey(context,"reset_recovery"),recovery)
                .putString(liveKey(context,"reset_reason"),reason)
                .putString(liveKey(context,"reset_clock"),recovery
                        ?"binding-floor+pending-server-calibrated":"binding-floor")
                .putLong(liveKey(context,"reset_requested"),requestedAt)
                .remove(liveKey(context,"reset_since"))
                .remove(liveKey(context,"legacy_fallback"))
                .remove(liveKey(context,"legacy_blocked"));
        // A negative floor means the response carried no liveStart, so no floor key is left
        // behind.
        if (floor>=0) edit.putLong(liveKey(context,"reset_floor"),floor);
        else edit.remove(liveKey(context,"reset_floor"));
        edit.commit();
    }

    /**
     * Starts a ten-minute receiver recovery. A pending binding floor is preserved when the policy
     * says it still applies, and the baseline is always marked not ready.
     */
    static synchronized void requestReceiverRecovery(Context context, String reason){
        long requestedAt=System.currentTimeMillis();
        SharedPreferences preferences=Speech.prefs(context);
        boolean alreadyPending=preferences.getBoolean(liveKey(context,"reset_pending"),false);
        int previousVersion=preferences.getInt(liveKey(context,"reset_version"),0);
        long floor=preferences.getLong(liveKey(context,"reset_floor"),-1);
        long serial=RelayRecoveryPolicy.nextSerial(
                preferences.getLong(liveKey(context,"reset_serial"),0));
        boolean binding=RelayRecoveryPolicy.bindingPending(alreadyPending,
                previousVersion,preferences.getBoolean(
                        liveKey(context,"reset_binding"),false),floor);
        liveReset=true;
        bindingReset=binding;
        recoveryReset=true;
        // The floor is carried over only when the binding stays pending. Otherwise it is cleared
        // here and removed from storage below.
        acceptedFloor=binding?floor:-1;
        historySince=-1;
        resetSerial=serial;
        SharedPreferences.Editor edit=preferences.edit()
                .putInt(liveKey(context,"reset_version"),3)
                .putLong(liveKey(context,"reset_serial"),serial)
                .putBoolean(liveKey(context,"ready"),false)
                .putBoolean(liveKey(context,"reset_pending"),true)
                .putBoolean(liveKey(context,"reset_binding"),binding)
                .putBoolean(liveKey(context,"reset_recovery"),true)
                .putString(liveKey(context,"reset_reason"),
                        RelayRecoveryPolicy.combinedReason(binding,reason))
                .putString(liveKey(context,"reset_clock"),binding
                        ?"binding-floor+pending-server-calibrated"
                        :"pending-server-calibrated")
                .putLong(liveKey(context,"reset_requested"),requestedAt)
                .remove(liveKey(context,"reset_since"))
                .remove(liveKey(context,"legacy_fallback"))
                .remove(liveKey(context,"legacy_blocked"));
        if (!binding) edit.remove(liveKey(context,"reset_floor"));
        edit.commit();
    }

    /**
     * Brings stored reset state up to version 3 and reloads the static mirrors from it. Version 0
     * or 1 state that has a recovery start or either legacy key is discarded and replaced by a
     * fresh ten-minute recovery with no floor.
     */
    static synchronized void migrateReceiverRecovery(Context context){
        SharedPreferences preferences=Speech.prefs(context);
        long floor=preferences.getLong(liveKey(context,"reset_floor"),-1);
        long since=preferences.getLong(liveKey(context,"reset_since"),-1);
        int version=preferences.getInt(liveKey(context,"reset_version"),0);
        boolean pending=preferences.getBoolean(
                liveKey(context,"reset_pending"),false);
        boolean binding=false;
        boolean recovery=true;
        if (version<2 && (since>0
                || preferences.contains(liveKey(context,"legacy_fallback"))
                || preferences.contains(liveKey(context,"legacy_blocked")))) {
            // The locals are reset as well, so the mirrors set at the end describe the state just
            // written, not the stale stored values.
            floor=-1;
            since=-1;
            pending=true;
            preferences.edit()
                    .putInt(liveKey(context,"reset_version"),3)
                    .putBoolean(liveKey(context,"ready"),false)
                    .putBoolean(liveKey(context,"reset_pending"),true)
                    .putBoolean(liveKey(context,"reset_binding"),false)
                    .putBoolean(liveKey(context,"reset_recovery"),true)
                    .putString(liveKey(context,"reset_reason"),
                            "upgrade-ten-minute-recovery")
                    .putString(liveKey(context,"reset_clock"),
                            "pending-server-calibrated")
                    .remove(liveKey(context,"reset_floor"))
                    .remove(liveKey(context,"reset_since"))
                    .remove(liveKey(context,"legacy_fallback"))
                    .remove(liveKey(context,"legacy_blocked"))
                    .commit();
        } else {
            // Newer state keeps whatever binding and recovery flags the policy derives from the
            // stored keys.
            binding=RelayRecoveryPolicy.bindingPending(pending,version,
                    preferences.getBoolean(liveKey(context,"reset_binding"),false),
                    floor);
            recovery=RelayRecoveryPolicy.recoveryPending(pending,version,
                    preferences.getBoolean(liveKey(context,"reset_recovery"),false),
                    floor,since);
            // A reset can be pending while the policy finds neither scope. That case is turned
            // into a recovery so that every pending reset has a lookback to apply.
            boolean legacyStableReset=pending
                    && !binding && !recovery;
            // A pending reset with neither a binding floor nor a recovery window
            // falls back to the bounded recovery lookback.
            if (legacyStableReset) recovery=true;
            // Only pending resets are rewritten. A non-pending state keeps its old version until
            // the next request writes version 3.
            if ((version<3 || legacyStableReset)
                    && pending)
                preferences.edit()
                        .putInt(liveKey(context,"reset_version"),3)
                        .putBoolean(liveKey(context,"reset_binding"),binding)
                        .putBoolean(liveKey(context,"reset_recovery"),recovery)
                        .remove(liveKey(context,"legacy_fallback"))
                        .remove(liveKey(context,"legacy_blocked"))
                        .commit();
        }
        // Mirrors follow the computed flags. historySince keeps the persisted start only while
        // recovery is active, and the floor only while binding is active.
        liveReset=pending;
        bindingReset=binding;
        recoveryReset=recovery;
        acceptedFloor=binding?floor:-1;
        historySince=recovery?since:-1;
        resetSerial=preferences.getLong(liveKey(context,"reset_serial"),0);
    }

    /** Advance recovery serials for account/session transitions too. */
    static synchronized void newLiveSession(Context context, String reason){
        // Points the live-poll cache at the new profile first, so the recovery keys and any later
        // poll times belong to the session being started.
        reloadLivePollState(context);
        requestReceiverRecovery(context,reason);
    }

    /** Service recreation must prove its recovery window; active send sessions do not by themselves. */
    static synchronized void ensureServiceRecovery(Context context, String reason){
        // Does nothing unless this device is logged in and receiving. liveResetPending refreshes
        // recoveryReset from storage before the policy decides whether another recovery must be
        // requested.
        if (!receive(context)) return;
        liveResetPending(context);
        if (RelayRecoveryPolicy.needsRecovery(true,recoveryReset))
            requestReceiverRecovery(context,reason);
    }

    /**
     * Migrates first, then rereads every mirror from storage. Binding and recovery count only
     * while reset_pending is true, and floor and since fall back to -1 when their flag is off.
     */
    static synchronized boolean liveResetPending(Context context){
        migrateReceiverRecovery(context);
        SharedPreferences preferences=Speech.prefs(context);
        liveReset=preferences.getBoolean(liveKey(context,"reset_pending"),false);
        bindingReset=liveReset
                && preferences.getBoolean(liveKey(context,"reset_binding"),false);
        recoveryReset=liveReset
                && preferences.getBoolean(liveKey(context,"reset_recovery"),false);
        acceptedFloor=bindingReset
                ?preferences.getLong(liveKey(context,"reset_floor"),-1):-1;
        historySince=recoveryReset
                ? preferences.getLong(liveKey(context,"reset_since"),-1):-1;
        resetSerial=preferences.getLong(liveKey(context,"reset_serial"),0);
        return liveReset;
    }

    /**
     * Refreshes all mirrors as a side effect and reports only the binding part.
     */
    static synchronized boolean liveBindingResetPending(Context context){
        liveResetPending(context);
        return bindingReset;
    }

    static synchronized boolean liveRecoveryResetPending(Context context){
        liveResetPending(context);
        return recoveryReset;
    }

    /**
     * Reads the stored serial directly, with no migration and no mirror update.
     */
    static synchronized long liveResetSerial(Context context){
        return Speech.prefs(context).getLong(liveKey(context,"reset_serial"),0);
    }

    /** Opens and persists the ten-minute recovery window ending now. */
    static synchronized long receiverRecoverySince(Context context)
            throws LocalStateError {
        // The window ends at the current reset clock and starts ten minutes earlier, clamped to at
        // least 1. With now = 1,000,000 the start is 400,000. With now = 300,000 it is 1, which
        // still counts as an active recovery because routes treat since > 0 as set. Each call
        // moves the window forward until the reset is applied.
        long start=Math.max(1,resetNow(context)-RECEIVER_RECOVERY_MS);
        historySince=start;
        recoveryReset=true;
        // A binding floor is noted in the clock label, so diagnostics show that both scopes were
        // active. A failed commit throws, and the poll is not sent.
        if (!Speech.prefs(context).edit()
                .putInt(liveKey(context,"reset_version"),3)
                .putBoolean(liveKey(context,"reset_recovery"),true)
                .putLong(liveKey(context,"reset_since"),start)
                .putString(liveKey(context,"reset_clock"),
                        bindingReset
                                ?"binding-floor+"+resetClockSource(context)
                                :resetClockSource(context))
                .commit())
            throw new LocalStateError(
                    "No se guardó la recuperación / 无法保存十分钟恢复窗口");
        return start;
    }

    /**
     * These readers back diagnostics. Each returns its default ("none", 0 or -1) when the key was
     * never written or was removed by liveRequestApplied.
     */
    static synchronized String liveResetReason(Context context){
        return Speech.prefs(context).getString(liveKey(context,"reset_reason"),"none");
    }

    static synchronized String liveResetClock(Context context){
        return Speech.prefs(context).getString(liveKey(context,"reset_clock"),"none");
    }

    static synchronized long liveResetRequested(Context context){
        return Speech.prefs(context).getLong(liveKey(context,"reset_requested"),0);
    }

    static synchronized long liveResetAppliedAt(Context context){
        return Speech.prefs(context).getLong(liveKey(context,"reset_applied"),0);
    }

    static synchronized long liveResetSince(Context context){
        return Speech.prefs(context).getLong(liveKey(context,"reset_since"),-1);
    }

    static synchronized long liveResetFloor(Context context){
        return Speech.prefs(context).getLong(liveKey(context,"reset_floor"),-1);
    }

    /**
     * False until a poll has applied a reset through liveRequestApplied. Recovery requests set it
     * back to false.
     */
    static synchronized boolean liveBaselineReady(Context context){
        return Speech.prefs(context).getBoolean(liveKey(context,"ready"),false);
    }

    /** Clears the pending reset only if its serial still matches and the commit succeeds. */
    static synchronized boolean liveRequestApplied(Context context, long serial){
        SharedPreferences preferences=Speech.prefs(context);
        // If a newer request replaced the reset while the poll was in flight, the serials differ.
        // For example, a poll tagged 5 finishes after a transport failure raised the serial to 6;
        // the method returns false and the newer reset stays pending.
        long current=preferences.getLong(liveKey(context,"reset_serial"),0);
        if (!RelayRecoveryPolicy.sameSerial(serial,current)) return false;
        // One commit marks the baseline ready, clears pending and removes every scope key. On a
        // failed commit it returns false and both storage and mirrors keep the reset.
        if (!preferences.edit()
                .putInt(liveKey(context,"reset_version"),3)
                .putBoolean(liveKey(context,"ready"),true)
                .putBoolean(liveKey(context,"reset_pending"),false)
                .putLong(liveKey(context,"reset_applied"),
                        System.currentTimeMillis())
                .remove(liveKey(context,"reset_binding"))
                .remove(liveKey(context,"reset_recovery"))
                .remove(liveKey(context,"reset_floor"))
                .remove(liveKey(context,"reset_since"))
                .remove(liveKey(context,"legacy_fallback"))
                .remove(liveKey(context,"legacy_blocked"))
                .commit())
            return false;
        // Mirrors are cleared only after the commit succeeds, so memory never claims an applied
        // reset that storage does not hold.
        liveReset=false;
        bindingReset=false;
        recoveryReset=false;
        acceptedFloor=-1;
        historySince=-1;
        resetSerial=current;
        return true;
    }

    /**
     * Applies whatever serial is stored now, so it can never lose to a newer request.
     */
    static synchronized void liveRequestApplied(Context context){
        liveRequestApplied(context,liveResetSerial(context));
    }

    /**
     * Packs the modes as bit 1 = send and bit 2 = receive, so send plus receive stores 3. Without
     * a user there is no meaningful profile, so nothing is stored.
     */
    static void saveModes(Context context){
        if (Speech.prefs(context).getString("relay_user", "").isEmpty()) return;
        int modes=1 * (Speech.prefs(context).getBoolean("relay_send", false) ? 1 : 0)
                | 2 * (Speech.prefs(context).getBoolean("relay_receive", false) ? 1 : 0);
        Speech.prefs(context).edit().putInt(profile(context) + "_modes", modes).commit();
    }

    /**
     * Sending requires a usable session as well as the preference.
     */
    static boolean sender(Context context){
        return logged(context)
                && Speech.prefs(context).getBoolean("relay_send", false);
    }

    /**
     * Capture is decided from the global enabled switch, the login state and the send preference
     * together.
     */
    static boolean captures(Context context){
        return ReceiptCapturePolicy.capture(Speech.prefs(context).getBoolean("enabled", false),
                logged(context),
                Speech.prefs(context).getBoolean("relay_send", false));
    }

    /**
     * captures() is read before the edit, so capture_since is stamped only when capture turns on,
     * not on every call.
     */
    static void setModes(Context context, boolean send, boolean receive){
        boolean wasCaptured=captures(context);
        boolean wasReceiving=Speech.prefs(context).getBoolean("relay_receive", false);
        SharedPreferences.Editor edit=Speech.prefs(context).edit()
                .putBoolean("relay_send", send)
                .putBoolean("relay_receive", receive);
        if (!wasCaptured && ReceiptCapturePolicy.capture(Speech.prefs(context).getBoolean("enabled", false),
                logged(context), send))
            edit.putLong("capture_since", System.currentTimeMillis());
        // The poll decision text is rewritten only when the receive flag actually flips.
        if (wasReceiving != receive) edit.putString("relay_poll_decision",
                receive ? "receiver resumed; ten-minute recovery pending"
                        : "receiver paused; queued work remains ordered");
        edit.commit();
        // Runs after the commit, so the recovery is tied to a state that already has receiving on.
        if (!wasReceiving && receive)
            // Resuming reception requests the same bounded recovery as a fresh
            // receiver session.
            requestReceiverRecovery(context, "receiver-resumed");
        // saveModes reads the just-committed preferences, so the profile's stored modes match the
        // new values.
        saveModes(context);
    }

    /**
     * Keeps whichever membership block has the larger serverTime. If the cached one is newer, it
     * replaces the incoming block inside me. For example, cached 2,000 and incoming 1,500 keep the
     * cached block and skip clock calibration. Equal times count as incoming.
     */
    static synchronized void rememberMe(Context context, JSONObject me){
        JSONObject incoming=me.optJSONObject("membership");
        JSONObject cached=cachedMe(context).optJSONObject("membership");
        boolean fromIncoming=incoming != null
                && (cached == null
                || incoming.optLong("serverTime") >= cached.optLong("serverTime"));
        if (incoming != null && cached != null
                && cached.optLong("serverTime") > incoming.optLong("serverTime")) {
            try {
                me.put("membership", cached);
                incoming=cached;
            } catch (Exception ignored) {
            }
        }
        // fromIncoming implies incoming is non-null. The server time is saved together with
        // elapsedRealtime, wall time and a boot value from the same moment.
        if (fromIncoming && incoming.optLong("serverTime") > 0)
            Speech.prefs(context).edit()
                    .putLong(profile(context) + "_server_time",
                            incoming.optLong("serverTime"))
                    .putLong(profile(context) + "_server_elapsed",
                            SystemClock.elapsedRealtime())
                    .putLong(profile(context) + "_server_wall",
                            System.currentTimeMillis())
                    .putInt(profile(context) + "_server_boot", Membership.boot(context))
                    .commit();
        // The whole response is cached per profile with the time it was seen. cachedMe reads it
        // back.
        Speech.prefs(context).edit()
                .putString(profile(context) + "_me", me.toString())
                .putLong(profile(context) + "_seen", System.currentTimeMillis())
                .commit();
    }

    /**
     * Missing or unparseable data gives an empty object, so callers can use optJSONObject without
     * null checks.
     */
    static JSONObject cachedMe(Context context){
        try {
            return new JSONObject(Speech.prefs(context).getString(profile(context) + "_me", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * An already linked reply changes nothing. Otherwise liveStart becomes the binding floor, or
     * -1 when absent.
     */
    static void accepted(Context context, JSONObject response){
        if (!response.optBoolean("alreadyLinked", false)) {
            long floor=response.has("liveStart")
                    ? response.optLong("liveStart", -1) : -1;
            // Turning receive on first may request a receiver-resumed recovery.
            // requestBindingReset then finds it pending and merges the two instead of discarding
            // it.
            setModes(context,
                    Speech.prefs(context).getBoolean("relay_send", false),
                    true);
            requestBindingReset(context,floor);
            MonitorService.start(context);
            start(context);
        }
    }

    /**
     * Modes are saved under the current profile before the token is removed, so a later login for
     * this profile can restore them. The phone links themselves are untouched.
     */
    static void expired(Context context){
        saveModes(context);
        Speech.prefs(context).edit().remove("relay_token").commit();
        status(context,
                "Inicia sesión de nuevo. Tus teléfonos siguen vinculados. / 请重新登录，已绑定手机仍保留");
    }

    /**
     * All three conditions must hold. Either block flag makes this false even when a token is
     * still stored.
     */
    static boolean logged(Context context){
        return !sessionBlocked
                && !Speech.prefs(context).getBoolean("relay_login_blocked", false)
                && !Speech.prefs(context).getString("relay_token", "").isEmpty();
    }

    static boolean receive(Context context){
        return logged(context) && Speech.prefs(context).getBoolean("relay_receive",
                false);
    }

    static boolean wantsService(Context context){
        return receive(context) || sender(context);
    }

    /**
     * Written asynchronously with apply, since it only feeds the status display.
     */
    static void status(Context context, String value){
        Speech.prefs(context).edit().putString("relay_status", value).apply();
    }

    /**
     * The limit is on string length, 65,536 characters of the corrupt queue kept as evidence.
     */
    private static final int MAX_CORRUPT_OUTBOX_BYTES=64*1024;

    static String corruptKey(Context context){
        return profile(context) + "_relay_queue_corrupt";
    }

    /**
     * If the stored outbox is invalid, keep a bounded, timestamped copy of it
     * and reset the queue; if that quarantine cannot be stored, fail instead.
     */
    static synchronized JSONArray queue(Context context){
        // The outbox is a JSON array string. A missing key parses as an empty array.
        String raw = Speech.prefs(context).getString("relay_queue", "[]");
        try {
            JSONArray parsed=new JSONArray(raw);
            // Any element that is not an object makes the whole queue count as corrupt.
            for (int index=0;index<parsed.length();index++) {
                if (parsed.optJSONObject(index) == null)
                    throw new JSONException("Non-object outbox entry");
            }
            return parsed;
        } catch (Exception error) {
            try {
                // Only the first part of an oversized value is kept. originalLength and truncated
                // record how much was dropped.
                String evidence=raw.length()>MAX_CORRUPT_OUTBOX_BYTES
                        ? raw.substring(0,MAX_CORRUPT_OUTBOX_BYTES) : raw;
                JSONObject quarantine=new JSONObject()
                        .put("capturedAt",System.currentTimeMillis())
                        .put("originalLength",raw.length())
                        .put("truncated",evidence.length()!=raw.length())
                        .put("error",error.getClass().getSimpleName())
                        .put("raw",evidence);
                // The quarantine record, the empty queue and the decision text are written in one
                // commit. A later corruption overwrites the previous quarantine record.
                if (!Speech.prefs(context).edit()
                        .putString(corruptKey(context),quarantine.toString())
                        .putString("relay_queue","[]")
                        .putString("relay_outbox_decision",
                                "corrupt queue quarantined length="
                                        +raw.length()).commit())
                    throw new IllegalStateException("Cannot quarantine corrupt outbox");
                return new JSONArray();
            } catch (Exception quarantineError) {
                // If quarantine fails, an IllegalStateException reaches the caller and the corrupt
                // queue stays in storage. outboxSummary and initializeOutbox catch it; tick's
                // catch reports it.
                throw new IllegalStateException(
                        "Cannot quarantine corrupt outbox",quarantineError);
            }
        }
    }

    static synchronized int pending(Context context){
        return queue(context).length();
    }

    /**
     * Rejected entries are kept per profile, unlike relay_queue, which is one global key.
     */
    static String rejectedKey(Context context){ return profile(context) + "_rejected"; }

    /**
     * Unlike queue, a corrupt rejected list is read as empty and is not quarantined.
     */
    static synchronized JSONArray rejected(Context context){
        try {
            return new JSONArray(Speech.prefs(context).getString(rejectedKey(context), "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Non-object entries are skipped, not treated as a match.
     */
    static boolean containsId(JSONArray entries, String id){
        for (int index=0;index<entries.length();index++) {
            JSONObject object=entries.optJSONObject(index);
            if (object != null && id.equals(object.optString("id"))) return true;
        }
        return false;
    }

    static String sendStateKey(Context context){
        return profile(context) + "_send_offline";
    }

    /**
     * Offline if either the in-memory flag or the persisted flag is set. request clears only the
     * in-memory one, and networkConnected clears both.
     */
    static boolean senderOffline(Context context){
        return sendOffline
                || Speech.prefs(context).getBoolean(sendStateKey(context), false);
    }

    static void networkConnected(Context context){
        sendOffline=false;
        Speech.prefs(context).edit()
                .putBoolean(sendStateKey(context), false)
                .apply();
    }

    /**
     * These two codes mark a receipt as permanently unacceptable, so tick moves it to the rejected
     * list. Other error codes stop the drain and leave the entry at the head.
     */
    static boolean rejectableReceipt(int code){
        return code == 400 || code == 413;
    }

    /**
     * Thrown for a non-2xx reply whose body parsed as JSON. code is the HTTP status and the
     * message is the server's error field.
     */
    static final class ApiError extends IOException {
        final int code;

        ApiError(int code, String message){
            super(message);
            this.code = code;
        }
    }

    /**
     * connected tells connectionFailed whether the server was reached. Malformed or non-HTTP
     * addresses pass false; oversized or non-JSON replies use the default true.
     */
    static final class ProtocolError extends IOException {
        final boolean connected;

        ProtocolError(String message){ this(message, true); }

        ProtocolError(String message, boolean connected){
            super(message);
            this.connected = connected;
        }
    }

    /**
     * Wraps a raw I/O failure so connectionFailed can treat it as the device being offline.
     */
    static final class TransportError extends IOException {
        TransportError(IOException error){
            super(error.getMessage());
            initCause(error);
        }
    }

    /**
     * Raw status code and body bytes before any JSON parsing.
     */
    static final class WireResponse {
        final int code;
        final byte[] body;

        WireResponse(int code, byte[] body){
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Called on the main thread with the parsed reply or a display message.
     */
    interface Reply {
        void done(JSONObject body, String error);
    }

    /**
     * Marks a SharedPreferences commit that returned false, so callers can tell local storage
     * failures from network ones.
     */
    static final class LocalStateError extends IOException {
        LocalStateError(String message){ super(message); }
    }

    /**
     * Persist when an audit is requested, nothing is stored yet, the clock moved backwards, or 30
     * s have passed. With durable 100,000: 95,000 persists, 129,999 does not, 130,000 does.
     */
    static boolean shouldPersistLivePoll(long success, long durable,
                                         boolean needsAudit){
        return needsAudit || durable<=0 || success<durable
                || success-durable>=30_000;
    }

    /**
     * Snapshot of the reset decision for one poll. The serial travels with it so the matching
     * reset can be applied once the poll succeeds.
     */
    static final class ReceiptRequest {
        final boolean resetting, newBaseline, binding, recovery;
        final long floor, since, serial;
        final String reason, route;

        ReceiptRequest(boolean resetting, boolean newBaseline, boolean binding,
                       boolean recovery, long floor, long since, long serial,
                       String reason, String route){
            this.resetting=resetting; this.newBaseline=newBaseline;
            this.binding=binding; this.recovery=recovery; this.floor=floor;
            this.since=since; this.serial=serial; this.reason=reason;
            this.route=route;
        }
    }

    static boolean realtime(Context context){
        return true;
    }

    static String address(String value) throws Exception {
        URI uri=new URI(value.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (uri.getPath() != null && !uri.getPath().isEmpty()
                && !uri.getPath().equals("/")))
            throw new Exception(
                    "Usa https://dominio / 请填写HTTPS域名，不带路径");
        return value.trim().replaceAll("/+$", "");
    }

    static WireResponse exchange(HttpURLConnection connection,
                                 byte[] requestBody)
            throws TransportError, ProtocolError {
        try {
        // A body makes this a JSON POST, buffered by the connection so that an error status still
        // gives its code and body. Without one, the connection keeps its default GET.
        if (requestBody != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            try(OutputStream output=connection.getOutputStream()) {
                output.write(requestBody);
            }
        }
        int code=connection.getResponseCode();
        ByteArrayOutputStream received=new ByteArrayOutputStream();
        // Error statuses are read from the error stream, which can be null, so an empty body is
        // allowed.
        try(InputStream input=code>=400
                ? connection.getErrorStream() : connection.getInputStream()) {
            if (input!=null) {
                byte[] chunk=new byte[4096];
                int read;
                while ((read=input.read(chunk))!=-1) {
                    // Reading stops once the body would pass 262,144 bytes (256 KiB).
                    if (received.size()+read>256*1024)
                        throw new ProtocolError(
                                "Respuesta demasiado grande / 服务器响应过大");
                    received.write(chunk,0,read);
                }
            }
        }
        return new WireResponse(code,received.toByteArray());
        } catch(ProtocolError error) {
            throw error;
        } catch(IOException error) {
            throw new TransportError(error);
        }
    }

    static JSONObject request(String baseUrl, String token,
                              String path, JSONObject payload)
            throws Exception {
        URL url;
        try {
            // path is appended as it is, so callers include the leading slash and any query.
            url = new URL(baseUrl + path);
        } catch (MalformedURLException error) {
            throw new ProtocolError(
                    "Dirección inválida / 播报服务器地址无效", false);
        }
        HttpURLConnection connection;
        try {
            // A URL whose scheme is not HTTP gives a non-HTTP connection. The cast failure is
            // reported as a bad address rather than a network error.
            connection = (HttpURLConnection) url.openConnection();
        } catch(ClassCastException error) {
            throw new ProtocolError(
                    "Dirección inválida / 播报服务器地址无效", false);
        } catch(IOException error) {
            throw new TransportError(error);
        }
        // Redirects are not followed, so a redirect status arrives as an ApiError or, with a
        // non-JSON body, as a ProtocolError.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        // Login and register pass an empty token and so send no Authorization header.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization",
                "Bearer " + token);
        byte[] payloadBytes=payload == null
                ? null : payload.toString().getBytes(StandardCharsets.UTF_8);
        try {
            WireResponse raw=exchange(connection,payloadBytes);
            JSONObject parsed;
            try {
                // Every body, including error bodies, must be JSON. A non-JSON error page
                // therefore becomes a ProtocolError, not an ApiError.
                parsed=new JSONObject(new String(raw.body, StandardCharsets.UTF_8));
            } catch(Exception error) {
                throw new ProtocolError(
                        "Respuesta inválida / 地址不是播报服务器");
            }
            if (raw.code < 200 || raw.code >= 300) {
                throw new ApiError(raw.code, parsed.optString("error",
                        "HTTP " + raw.code));
            }
            // Only the in-memory offline flag is cleared here. The persisted flag waits for
            // networkConnected.
            sendOffline=false;
            return parsed;
        } finally {
            // The connection is released whether the exchange succeeded, failed or hit the size
            // limit.
            connection.disconnect();
        }
    }

    /**
     * Runs an authenticated call on the worker with the stored URL and token, then posts the
     * outcome to the main thread. A 401 also marks the session expired.
     */
    static void account(Context context, String path, JSONObject payload,
                        Reply reply){
        Context app=context.getApplicationContext();
        worker.execute(() -> {
            JSONObject result=null;
            String error=null;
            try {
                result=request(Speech.prefs(app).getString("relay_url", ""),
                        TokenVault.read(app), path, payload);
                networkConnected(app);
            } catch (Exception failure) {
                if (failure instanceof ApiError
                        && ((ApiError) failure).code == 401)
                    expired(app);
                error=message(failure);
            }
            JSONObject output=result;
            String errorMessage=error;
            main.post(() -> reply.done(output, errorMessage));
        });
    }

    static void login(Context context, String baseUrl, String username,
                      String password, String device, boolean register,
                      Reply reply){
        Context app=context.getApplicationContext();
        worker.execute(() -> {
            JSONObject result=null;
            String error=null;
            try {
                // The address is validated and normalised before it is used, and the normalised
                // form is what gets stored.
                String url=address(baseUrl);
                JSONObject response=request(url, "",
                        register ? "/v1/register" : "/v1/login",
                        new JSONObject()
                                .put("username", username.trim())
                                .put("password", password)
                                .put("device", device.trim()));
                result=response;
                String user=response.getString("username");
                // Modes are looked up under the profile for the server-reported user name, not the
                // typed one.
                String modesKey=profile(url,user)+"_modes";
                // Save the current modes under this profile if it has none yet.
                if (sameProfile(app,url,user)
                        && !Speech.prefs(app).contains(modesKey))
                    saveModes(app);
                // reconnect records whether this profile had saved modes before. Only a first
                // login for the profile may switch receiving on automatically from shares below.
                boolean reconnect=Speech.prefs(app).contains(modesKey);
                int modes=Speech.prefs(app).getInt(modesKey,0);
                String token=response.getString("token");
                boolean sameOwner;
                try {
                    // Both directions stay blocked until the new profile and
                    // token are stored.
                    suspendLoginActivation(app);
                    // The order matters: block both directions, store the profile, store the
                    // token, then lift the block. If any step fails, the new token is released on
                    // the server before local state is locked.
                    sameOwner=applyLoginProfile(app,url,user,
                            response.getString("deviceId"),modes);
                    TokenVault.write(app,token);
                    finishLoginActivation(app);
                } catch (Exception activation) {
                    String release=releaseFailedLogin(url,token);
                    abortLoginActivation(app,release);
                    // A failed release is reported with its own message. Otherwise the original
                    // activation failure is rethrown.
                    if (release.startsWith("release-failed"))
                        throw new LocalStateError(
                                "No se liberó la nueva sesión; vuelve a intentar / 新会话未释放，请重试登录");
                    throw activation;
                }
                networkConnected(app);
                // Invalidates speech callbacks from the previous session and lets receiving resume
                // immediately.
                generation++;
                busy=false;
                newLiveSession(app,sameOwner
                        ? "login-new-session" : "account-switch");
                // Clearing the deadlines lets the next tick run at once. membershipAt = 0 forces a
                // /v1/me refresh on it.
                networkRetryAt=0;
                retryAt=0;
                rememberMe(app,response);
                MembershipSync.start(app);
                membershipAt=0;
                try {
                    // Failures here are ignored; the login already succeeded. The profile and
                    // reply just fall back to the login response cached above.
                    JSONObject me=request(url,TokenVault.read(app),"/v1/me",null);
                    rememberMe(app,me);
                    if (!reconnect) {
                        JSONArray shares=me.optJSONArray("shares");
                        if (shares!=null)
                            for (int i=0;i<shares.length();i++) {
                                JSONObject share=shares.getJSONObject(i);
                                if (user.equals(share.optString("target"))
                                        && "active".equals(share.optString("status"))) {
                                    Speech.prefs(app).edit()
                                            .putBoolean("relay_receive",true)
                                            .commit();
                                    saveModes(app);
                                    break;
                                }
                            }
                    }
                } catch (Exception ignored) {
                }
                status(app,"Sesión restaurada. Vinculaciones guardadas. / 登录成功，已保留手机绑定");
                // The service is started on the main thread, and only when some direction is
                // enabled.
                if (wantsService(app)) main.post(() -> MonitorService.start(app));
            } catch (Exception failure) {
                error=message(failure);
            }
            JSONObject output=result;
            String errorMessage=error;
            main.post(() -> reply.done(output, errorMessage));
        });
    }

    static void logout(Context context, Reply reply){
        Context app=context.getApplicationContext();
        worker.execute(() -> {
            try {
                request(Speech.prefs(app).getString("relay_url", ""),
                        TokenVault.read(app), "/v1/logout", new JSONObject());
            } catch (Exception failure) {
                // Local state is kept unless the server confirmed the logout or rejected the token
                // with 401.
                if (!(failure instanceof ApiError) || ((ApiError) failure).code != 401) {
                    main.post(() -> reply.done(null,
                            "No se cerró la sesión / 退出未成功，请联网后重试"));
                    return;
                }
            }
            // Modes are saved before they are switched off, so a later login to this profile
            // restores them.
            saveModes(app);
            generation++;
            busy=false;
            // The queue and delivered marker are cleared; the per-profile rejected list and cursor
            // are not.
            acceptedFloor=-1;
            clearLivePollState();
            Speech.prefs(app).edit()
                    .remove("relay_token")
                    .putBoolean("relay_receive", false)
                    .putBoolean("relay_send", false)
                    .putString("relay_queue", "[]")
                    .putString("relay_delivered", "")
                    .commit();
            main.post(() -> {
                Speech.stopExisting();
                reply.done(new JSONObject(), null);
            });
        });
    }

    /**
     * Server errors and the bilingual messages (recognised by " / ") are shown as they are.
     * Anything else becomes a generic connection message with the exception class name.
     */
    static String message(Exception failure){
        return failure instanceof ApiError || (failure.getMessage() != null
                        && failure.getMessage().contains(" / "))
                ? failure.getMessage()
                : "Sin conexión / 连接失败: " + failure.getClass().getSimpleName();
    }

    static synchronized void start(Context context){
        // The order matters: membership sync, poll cache, outbox migration and reset migration all
        // run before the first tick can read them.
        Context app=context.getApplicationContext();
        MembershipSync.start(app);
        lastLivePollSuccess(app);
        initializeOutbox(app);
        migrateReceiverRecovery(app);
        // Only the first start after a stop asks for the service-start recovery.
        if (!serviceRecoveryRequested) {
            serviceRecoveryRequested=true;
            ensureServiceRecovery(app,"service-start");
        }
        // Reuse the running 1 Hz loop instead of scheduling a second one.
        if (timer == null || timer.isCancelled())
            timer = worker.scheduleWithFixedDelay(() -> tick(app), 0, 1,
                    TimeUnit.SECONDS);
    }

    static synchronized void stop(){
        // cancel(false) lets a running tick finish. Clearing the flag makes the next start request
        // a service recovery again.
        if (timer != null) timer.cancel(false);
        timer=null;
        serviceRecoveryRequested=false;
    }

    /**
     * Loads the persisted offline flag and rewrites queued entries into schema 2. On any failure
     * the flag stays false so the next call retries, and the status shows a migration error.
     */
    static synchronized void initializeOutbox(Context context){
        if (outboxInitialized) return;
        sendOffline=Speech.prefs(context).getBoolean(sendStateKey(context),false);
        try {
            JSONArray queue=queue(context);
            boolean changed=false;
            for(int i=0;i<queue.length();i++){
                JSONObject entry=queue.getJSONObject(i);
                // Complete schema 2 entries only have live and time re-derived from deliveryClass
                // and eventTime.
                if(entry.optInt("schema")==2 && entry.has("capturedAt")
                        && entry.has("eventTime")
                        && entry.has("deliveryClass")
                        && entry.has("decisionReason")) {
                    // Repair the denormalized values from the explicit fields.
                    boolean live="live".equals(entry.optString("deliveryClass"));
                    if(entry.optBoolean("live")!=live){
                        entry.put("live",live); changed=true;
                    }
                    if(entry.optLong("time")!=entry.optLong("eventTime")){
                        entry.put("time",entry.optLong("eventTime"));
                        changed=true;
                    }
                    continue;
                }
                // Older entries take eventTime from eventTime, then time, then the current time.
                long eventTime=entry.optLong("eventTime",0);
                if(eventTime<=0)eventTime=entry.optLong("time",0);
                if(eventTime<=0)eventTime=System.currentTimeMillis();
                boolean live=entry.optBoolean("live",false)
                        || "live".equals(entry.optString("deliveryClass"));
                long capturedAt=entry.optLong("capturedAt",0);
                long now=System.currentTimeMillis();
                // A capture time is replaced by the event time if it is missing, more than 5
                // minutes in the future, or, for live entries, more than 10 minutes from the
                // event. Live eventTime 1,000,000 with capturedAt 1,700,000 differs by 700,000 >
                // 600,000, so capturedAt becomes 1,000,000.
                if(capturedAt<=0 || capturedAt>now+5*60_000L
                        || (live && (capturedAt>eventTime
                                ?capturedAt-eventTime:eventTime-capturedAt)
                                >10*60_000L))
                    capturedAt=eventTime;
                entry.put("schema",2)
                        .put("time",eventTime)
                        .put("capturedAt",capturedAt)
                        .put("eventTime",eventTime)
                        .put("deliveryClass",live?"live":"history")
                        .put("decisionReason",live
                                ?"captured-live":"legacy-migration-history")
                        .put("live",live);
                changed=true;
            }
            // Storage is written only if some entry changed, and a failed write leaves the outbox
            // uninitialised.
            if(changed && !Speech.prefs(context).edit()
                    .putString("relay_queue",queue.toString()).commit())
                throw new IOException("Cannot migrate outbox");
            outboxInitialized=true;
        } catch(Exception error) {
            status(context,
                    "Error al migrar envíos / 无法迁移待发送记录");
        }
    }

    /**
     * Commit the login profile atomically. Preserve the durable outbox and delivery
     * marker for an unchanged user/server profile; only account/server changes reset them.
     */
    static synchronized boolean applyLoginProfile(Context context, String baseUrl,
                                                  String username, String deviceId,
                                                  int modes) throws LocalStateError {
        // The comparison has to run before the new URL and user are written, or it would always be
        // true.
        boolean sameProfile=sameProfile(context,baseUrl,username);
        SharedPreferences.Editor edit=Speech.prefs(context).edit()
                .putString("relay_url", baseUrl)
                .putString("relay_user", username)
                .putString("relay_device", deviceId)
                .putBoolean("relay_receive", (modes & 2) != 0)
                .putBoolean("relay_send", (modes & 1) != 0);
        if (!sameProfile) edit.putString("relay_queue", "[]")
                .putString("relay_delivered", "");
        // Sending mode starts a new local capture window.
        if ((modes & 1) != 0)
            edit.putLong("capture_since", System.currentTimeMillis());
        if (!edit.commit()) throw new LocalStateError(
                "No se guardó el perfil / 无法保存登录账号");
        // The poll cache and outbox are reloaded for the new profile. If the outbox cannot be
        // loaded, login fails and activation is aborted.
        reloadLivePollState(context);
        outboxInitialized=false;
        initializeOutbox(context);
        if (!outboxInitialized)
            throw new LocalStateError(
                    "No se cargó la cola local / 无法加载本地发送队列");
        return sameProfile;
    }

    /** Close both directions before a new credential may mix with old profile state. */
    static synchronized void suspendLoginActivation(Context context)
            throws LocalStateError {
        // The memory flag and the persisted flag both make logged() false, so ticks stop even
        // before the commit lands, and a restart still sees the block.
        sessionBlocked=true;
        generation++;
        busy=false;
        clearLivePollState();
        if (!Speech.prefs(context).edit()
                .putBoolean("relay_login_blocked",true)
                .putString("relay_login_release","activation-pending")
                .remove("relay_token")
                .putBoolean("relay_send",false)
                .putBoolean("relay_receive",false)
                .commit())
            throw new LocalStateError(
                    "No se pudo suspender la sesión anterior / 无法暂停旧会话");
    }

    /** Release the login block only after the new session is stored. */
    static synchronized void finishLoginActivation(Context context)
            throws LocalStateError {
        // The persisted block is lifted first. sessionBlocked is cleared only after that commit,
        // so memory is never less blocked than storage.
        if (!Speech.prefs(context).edit()
                .putBoolean("relay_login_blocked",false)
                .putString("relay_login_release","not-needed")
                .commit())
            throw new LocalStateError(
                    "No se pudo activar la sesión / 无法启用新会话");
        sessionBlocked=false;
    }

    /**
     * Ask the server to revoke only the token held by this failed activation.
     * Never call Relay.logout here: it would revoke and discard the previous owner.
     */
    static String releaseFailedLogin(String baseUrl,String token){
        // Returns released, already-released on 401, or a release-failed text with the status or
        // exception class. login turns release-failed into an error.
        try {
            request(baseUrl,token,"/v1/logout",new JSONObject());
            return "released";
        } catch(ApiError error){
            return error.code==401?"already-released"
                    :"release-failed HTTP "+error.code;
        } catch(Exception error){
            return "release-failed "+error.getClass().getSimpleName();
        }
    }

    static synchronized void abortLoginActivation(Context context){
        abortLoginActivation(context,"not-attempted");
    }

    /** Keep both directions closed after a failed authenticated activation. */
    static synchronized void abortLoginActivation(Context context,
                                                  String release){
        // The outbox is reinitialised on the next call and the offline flag reset. The persisted
        // block stays until a later login finishes activation. This commit's result is not
        // checked.
        sessionBlocked=true;
        generation++;
        busy=false;
        outboxInitialized=false;
        sendOffline=false;
        clearLivePollState();
        Speech.prefs(context).edit()
                .putBoolean("relay_login_blocked",true)
                .putString("relay_login_release",release)
                .remove("relay_token")
                .putBoolean("relay_send",false)
                .putBoolean("relay_receive",false)
                .commit();
        status(context,
                release.startsWith("release-failed")
                        ?"No se pudo liberar la sesión nueva; vuelve a intentar iniciar sesión. / 新会话未能释放，请重试登录。"
                        :"Inicio de sesión incompleto; recepción suspendida / 登录未完成，已停止收发");
    }

    /**
     * Counts queued entries by class, for example "pending=3 live=2 history=1 legacy=0 rejected=0
     * corrupt=0". corrupt is 1 whenever a quarantine record exists for this profile.
     */
    static synchronized String outboxSummary(Context context){
        try{
            JSONArray queue=queue(context);
            int live=0,history=0,legacy=0;
            for(int i=0;i<queue.length();i++){
                JSONObject entry=queue.optJSONObject(i);
                if(entry==null)continue;
                if(entry.optInt("schema")!=2)legacy++;
                else if("live".equals(entry.optString("deliveryClass")))
                    live++;
                else history++;
            }
            return "pending="+queue.length()+" live="+live
                    +" history="+history+" legacy="+legacy
                    +" rejected="+rejected(context).length()
                    +" corrupt="
                    +(Speech.prefs(context).contains(corruptKey(context))?1:0);
        }catch(RuntimeException error){
            // queue threw because quarantine failed, so the pending count is unknown and
            // corruption is reported.
            return "pending=blocked rejected="
                    +rejected(context).length()+" corrupt=1";
        }
    }

    static void connectionFailed(Context context, Exception error){
        connectionFailed(context,error,-1L);
    }

    /**
     * ApiError always counts as reaching the server, and ProtocolError only when connected. Other
     * exceptions, including LocalStateError and JSON errors, leave connectivity untouched.
     */
    static void connectionFailed(Context context, Exception error,
                                 long pollStartedAt){
        if(error instanceof ApiError) networkConnected(context);
        else if(error instanceof ProtocolError){
            if(((ProtocolError)error).connected) networkConnected(context);
        }
        else if(error instanceof TransportError){
            sendOffline=true;
            // Keep the earliest of the failed poll start and the last completed
            // poll; without either, use the current time.
            long lastSuccess=lastLivePollSuccess(context);
            if(pollStartedAt>0 && lastSuccess>0)
                pollStartedAt=Math.min(pollStartedAt,lastSuccess);
            else if(pollStartedAt<=0)
                pollStartedAt=lastSuccess>0?lastSuccess:resetNow(context);
            boolean receiving=receive(context);
            Speech.prefs(context).edit()
                    .putBoolean(sendStateKey(context), true)
                    .putLong(profile(context)+"_disconnect_observed",pollStartedAt)
                    .putString("relay_poll_decision",
                            receiving
                                    ?"network offline; ten-minute receiver recovery pending; queued work remains ordered"
                                    :"network offline; sender retry pending")
                    .apply();
            // A receiver also asks for a ten-minute recovery, and history is synced again on the
            // next receive pass.
            if (receiving)
                requestReceiverRecovery(context, "transport-recovery");
            historyAt=0;
        }
    }

    /** The notification path must NOT use network I/O on the main/listener thread. */
    synchronized static boolean enqueue(Context context, String bank, long cents,
                                        String payer, long time) {
        // A random id means this overload never deduplicates. Repeated calls for one notification
        // each queue a new entry.
        return enqueue(context, bank, cents, payer, time,
                UUID.randomUUID().toString());
    }

    /**
     * Non-positive values print as "none (value)". Others carry the formatted time followed by the
     * raw number.
     */
    static String diagnosticTime(long value){
        return value>0
                ? ReceiptBook.format(value,"yyyy-MM-dd HH:mm:ss")+" UTC-5 ("
                  +value+")"
                : "none ("+value+")";
    }

    synchronized static boolean enqueue(Context context, String bank, long cents,
                                        String payer, long time, String id){
        // Callers without a live flag are treated as live.
        return enqueue(context,bank,cents,payer,time,id,true);
    }

    synchronized static boolean enqueue(Context context, String bank, long cents,
                                        String payer, long time, String id,
                                        boolean live) {
        // Capture time defaults to the moment of enqueueing.
        return enqueue(context,bank,cents,payer,time,id,live,
                System.currentTimeMillis());
    }

    synchronized static boolean enqueue(Context context, String bank, long cents,
                                        String payer, long eventTime, String id,
                                        boolean live, long capturedAt) {
        // With sending off, the notification is reported as handled and nothing is stored.
        if (!Speech.prefs(context).getBoolean("relay_send", false)) return true;
        // Without membership it reports failure, which the caller can treat as not queued.
        if (!Membership.allowed(context)) return false;
        // Migration runs first so the new entry joins an outbox already in schema 2.
        initializeOutbox(context);
        try {
            JSONArray queue = queue(context);
            // An id already queued or already rejected is reported as handled without adding a
            // copy.
            if (containsId(queue, id) || containsId(rejected(context), id)) return true;
            String deliveryClass=live?"live":"history";
            String reason=live?"captured-live":"notification-history";
            queue.put(new JSONObject()
                    .put("schema",2)
                    .put("id", id)
                    .put("bank", bank)
                    .put("cents", cents)
                    .put("payer", payer == null ? "" : payer)
                    // Compatibility mirror of eventTime.
                    .put("time", eventTime)
                    .put("eventTime", eventTime)
                    .put("capturedAt", capturedAt)
                    .put("deliveryClass", deliveryClass)
                    .put("decisionReason", reason)
                    .put("live", live));
            // The queue and the decision text are committed together. If the commit fails, the
            // entry is not stored and false is returned.
            if (!Speech.prefs(context).edit()
                    .putString("relay_queue", queue.toString())
                    .putString("relay_outbox_decision",
                            "id="+id+" class="+deliveryClass
                            +" capturedAt="+diagnosticTime(capturedAt)
                            +" eventTime="+diagnosticTime(eventTime)
                            +" reason="+reason).commit()) {
                status(context, "Error al guardar envío / 无法保存待转发通知");
                return false;
            }
            return true;
        } catch (Exception ignored) {
            status(context, "Error al encolar / 转发入队失败");
            return false;
        }
    }

    /**
     * Moves an entry from the outbox to the per-profile rejected list in one commit, so it is
     * never in both or in neither. Every queued entry with that id is removed.
     */
    synchronized static void reject(Context context, JSONObject entry,
                                    ApiError error)
            throws LocalStateError {
        try {
            String id = entry.optString("id");
            String message = error.getMessage() == null ? "HTTP " + error.code : error.getMessage();
            // Stored error text is capped at 160 characters.
            if (message.length() > 160) message=message.substring(0, 160);
            JSONArray active = queue(context);
            JSONArray remaining = new JSONArray();
            for (int index=0;index<active.length();index++) {
                JSONObject candidate=active.optJSONObject(index);
                if (candidate == null || !id.equals(candidate.optString("id")))
                    remaining.put(active.get(index));
            }
            JSONArray history = rejected(context);
            JSONArray retained = new JSONArray();
            // Keeps the newest 49 old records plus the new one, so the list stays at 50. With 60
            // stored, indices 11 to 59 stay.
            for (int index=Math.max(0,history.length()-49);index<history.length();index++)
                retained.put(history.get(index));
            // The copy is built from the entry's JSON text, so adding the rejection fields leaves
            // the caller's object as it was.
            retained.put(new JSONObject(entry.toString())
                    .put("rejectedCode", error.code)
                    .put("rejectedAt", System.currentTimeMillis())
                    .put("rejectedError", message));
            // One SharedPreferences transaction removes the active entry and preserves it.
            if (!Speech.prefs(context).edit()
                    .putString("relay_queue", remaining.toString())
                    .putString(rejectedKey(context), retained.toString())
                    .putString("relay_outbox_decision", "rejected id="+id
                            +" code="+error.code+" reason="+message
                            +" retained="+retained.length()).commit())
                throw new LocalStateError(
                        "No se guardó el rechazo / 无法保存拒收记录");
        } catch (LocalStateError durableFailure) {
            throw durableFailure;
        } catch (Exception ignored) {
            throw new LocalStateError(
                    "No se guardó el rechazo / 无法保存拒收记录");
        }
    }

    /**
     * Rewrites the queue without every entry that has this id. Any exception, including an entry
     * without a string id, leaves the stored queue unchanged.
     */
    synchronized static void remove(Context context, String id){
        try {
            JSONArray queue=queue(context);
            JSONArray next=new JSONArray();
            for (int index = 0; index < queue.length(); index++) {
                if (!id.equals(queue.getJSONObject(index).getString("id")))
                    next.put(queue.get(index));
            }
            Speech.prefs(context).edit().putString("relay_queue", next.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    static void syncHistory(Context context, String baseUrl, String token)
            throws Exception {
        if (!Membership.allowed(context)) return;
        // The cursor is kept per profile and starts at 0, so a new profile fetches history from
        // the beginning.
        String key=profile(context) + "_history_cursor";
        long after=Speech.prefs(context).getLong(key, 0);
        JSONObject response;
        try {
            response=request(baseUrl, token, "/v1/history?after=" + after, null);
            networkConnected(context);
        } catch (ApiError error) {
            // Only 404 is absorbed; other errors reach tick's catch.
            if (error.code != 404) throw error;
            // History is not available on this server; back off for a minute.
            historyAt=System.currentTimeMillis()+60_000L;
            return;
        }
        JSONArray receipts=response.getJSONArray("receipts");
        for (int index=0;index<receipts.length();index++) {
            JSONObject receipt=receipts.getJSONObject(index);
            // Receipts are keyed source:id, the same form the live poll records, so a receipt seen
            // through both paths gives the same key.
            ReceiptBook.get(context).record(ReceiptBook.scope(context),
                    receipt.getString("source")+":"+receipt.getString("id"),
                    receipt.getLong("time"),
                    receipt.getString("bank"),
                    receipt.getString("payer"),
                    receipt.getLong("cents"), receipt.getString("source"));
        }
        // The cursor is saved only after all receipts are recorded. A failed commit throws, so the
        // next sync starts from the old cursor again.
        if(!Speech.prefs(context).edit()
                .putLong(key,response.getLong("cursor")).commit())
            throw new LocalStateError(
                "No se guardó el cursor local / 无法保存本地记录游标");
        // more = true makes the next receive pass fetch again at once. Otherwise the next sync
        // waits 30 s.
        historyAt=response.optBoolean("more")?0
                :System.currentTimeMillis()+30_000L;
    }

    static String receiptRoute(boolean awaitingAck, boolean binding,
                               boolean recovery, long floor, long since){
        return RelayRecoveryPolicy.route(awaitingAck,binding,recovery,floor,since);
    }

    /**
     * A floor of 0 or more counts as binding, and a since above 0 counts as recovery. A floor of 0
     * is therefore active, but a since of 0 is not.
     */
    static String receiptRoute(boolean awaitingAck, long acknowledgedFloor,
                               long recoverySince){
        return receiptRoute(awaitingAck, acknowledgedFloor >= 0,
                recoverySince > 0, acknowledgedFloor, recoverySince);
    }

    static synchronized ReceiptRequest receiptRequest(Context context,
                                                      boolean realtime)
            throws LocalStateError {
        // Reading the pending flag also migrates and refreshes the mirrors used below.
        boolean resetting=realtime && liveResetPending(context);
        boolean newBaseline=realtime && !liveBaselineReady(context);
        // A missing baseline always needs a recovery window. If none is pending, one is requested
        // now and the poll is treated as resetting.
        if (newBaseline && (!resetting || !recoveryReset)) {
            requestReceiverRecovery(context,"baseline-ten-minute-recovery");
            resetting=true;
        }
        String reason=resetting?liveResetReason(context):"none";
        boolean binding=resetting && bindingReset;
        boolean recovery=resetting && recoveryReset;
        long floor=binding?acceptedFloor:-1;
        // The window is recomputed and saved on every such poll, so it always ends at the poll
        // time. A failed save throws before anything is sent.
        long since=recovery?receiverRecoverySince(context):-1;
        // -1 marks a poll that applies no reset.
        long serial=resetting?resetSerial:-1;
        return new ReceiptRequest(resetting,newBaseline,binding,recovery,
                floor,since,serial,reason,
                receiptRoute(realtime,binding,recovery,floor,since));
    }

    static void tick(Context context){
        // Nothing runs while logged out or during the 3 s or 60 s back-off set by the previous
        // failure.
        if (!logged(context) || System.currentTimeMillis() < networkRetryAt) return;
        // Start time of the live poll in flight, handed on if that poll fails.
        boolean observedDisconnect=false;
        long disconnectObserved=-1;
        try {
            String baseUrl = Speech.prefs(context).getString("relay_url", "");
            String token = TokenVault.read(context);
            boolean realtime = realtime(context);
            if (SystemClock.elapsedRealtime() >= membershipAt) {
                // The deadline is moved before the request, so a failing /v1/me is retried after
                // 30 s, not on every tick.
                membershipAt = SystemClock.elapsedRealtime() + 30_000;
                JSONObject account=request(baseUrl, token, "/v1/me", null);
                rememberMe(context, account);
                networkConnected(context);
            }
            // Without membership, sending and receiving both stop for this tick and the status
            // explains why.
            if (!Membership.allowed(context)) {
                status(context, "Membresía inactiva o vencida. Contacta en Quejas y sugerencias para activarla. / 会员未开通或已到期，请通过投诉建议联系开通。");
                return;
            }
            initializeOutbox(context);

            if (Speech.prefs(context).getBoolean("relay_send", false)) {
                // Up to 25 entries are sent oldest first. The queue is reread each time because
                // remove and reject rewrite it.
                for (int index=0;index<25;index++) {
                    JSONArray queue = queue(context);
                    if (queue.length() == 0) break;
                    JSONObject entry = queue.getJSONObject(0);
                    try {
                        request(baseUrl, token, "/v1/receipts", entry);
                        networkConnected(context);
                        remove(context, entry.getString("id"));
                    } catch (ApiError error) {
                        // A non-rejectable error leaves the entry at the head and goes to the
                        // outer catch, so later entries never overtake it.
                        if (!rejectableReceipt(error.code)) throw error;
                        networkConnected(context);
                        reject(context, entry, error);
                    }
                }
            }
            // Sending has already run. Receiving waits for a pending speech callback or a retry
            // deadline.
            if (!receive(context) || busy || System.currentTimeMillis() < retryAt)
                return;
            if (System.currentTimeMillis() >= historyAt)
                syncHistory(context, baseUrl, token);
            // Up to 25 receipts per tick. Each iteration builds a fresh request, so a reset
            // applied by one poll is not repeated by the next.
            for (int index=0;index<25;index++) {
                ReceiptRequest req=receiptRequest(context,realtime);
                boolean resetting=req.resetting;
                boolean newBaseline=req.newBaseline;
                String reason=req.reason;
                long pollStartedAt=beginLivePoll(context);
                // From here until the poll succeeds, a failure is reported with this start time.
                disconnectObserved=pollStartedAt;
                observedDisconnect=true;
                JSONObject response=request(baseUrl,
                        token, req.route, null);
                long cursor=response.getLong("cursor");
                JSONObject receipt=response.optJSONObject("receipt");
                // A resetting or baseline poll forces the success time to be persisted, then
                // applies the reset only if its serial is still current.
                livePollSucceeded(context,
                        resetting || newBaseline);
                observedDisconnect=false;
                networkConnected(context);
                if (resetting || newBaseline)
                    // The poll succeeded, so the pending reset is applied.
                    liveRequestApplied(context,req.serial);
                // An empty reply still acknowledges the returned cursor before the loop stops for
                // this tick.
                if (receipt == null) {
                    request(baseUrl, token, "/v1/ack",
                            new JSONObject().put("cursor", cursor));
                    String resetDecision=resetting
                            ?"empty; reset="+reason
                            +"; ten-minute lookback applied; queued work remains ordered; cursor="
                            :"empty; continuous poll; queued work remains ordered; cursor=";
                    Speech.prefs(context).edit()
                        .putString("relay_poll_decision", resetDecision+cursor)
                        .apply();
                    status(context, "Conectado · Avisos en tiempo real / 已连接 · 实时播报");
                    return;
                }
                String seq = String.valueOf(receipt.getLong("seq"));
                // Receipts without an id fall back to "seq-" plus the sequence number.
                String receiptId = receipt.optString("id", "seq-" + seq);
                String source = receipt.optString("source", "");
                // The receipt is recorded before any announce decision, so it is kept even if it
                // is never spoken or acknowledged.
                ReceiptBook.get(context)
                        .record(ReceiptBook.scope(context),
                                source + ":" + receiptId,
                                receipt.getLong("time"), receipt.getString("bank"),
                                receipt.getString("payer"), receipt.getLong("cents"),
                                source);
                // A reply without an announce field is neither spoken nor acknowledged. After 3 s
                // the same receipt is fetched again.
                if (realtime && !response.has("announce")) {
                    retryAt=System.currentTimeMillis()+3_000L;
                    Speech.prefs(context).edit()
                            .putString("relay_decision", "missing-announce; receipt retained; seq="
                                    + seq + "; reset=" + (resetting?reason:"none"))
                            .apply();
                    status(context, "Actualización de Boyin pendiente / 波音更新尚未完成，到账已保留");
                    return;
                }
                boolean announce = !realtime || response.optBoolean("announce", false);
                Speech.prefs(context).edit()
                        .putString("relay_decision", "seq=" + seq
                                + " announce=" + announce + " time="+diagnosticTime(receipt.getLong("time"))+" reset="
                                + (resetting?reason:"none"))
                        .apply();
                // A sequence that matches the last delivered marker is not spoken again; it falls
                // through to the acknowledgement below.
                if (announce && !seq.equals(Speech.prefs(context).getString("relay_delivered", ""))) {
                    int expectedGeneration=generation;
                    // busy blocks receiving until the speech callback clears it.
                    busy=true;
                    main.post(() -> {
                        // Re-checked on the main thread because logout, login or membership
                        // changes may have happened after the post.
                        if (!receive(context) || !Membership.allowed(context)
                                || expectedGeneration!=generation){
                            busy=false;
                            return;
                        }
                        try {
                            String bank = receipt.getString("bank");
                            String payer = receipt.getString("payer");
                            long cents = receipt.getLong("cents");
                            Speech.prefs(context).edit()
                                    .putString("last_receipt", (payer.isEmpty()?"" : payer
                                            + " · ") + bank + " "
                                            + ReceiptBook.money(cents))
                                    .putLong("last_time", receipt.getLong("time"))
                                    .commit();
                            Speech.get(context).speakRemote(bank, cents,payer, delivered
                                    -> worker.execute(() -> {
                                if(expectedGeneration!=generation)return;
                                try {
                                    String result;
                                    if (delivered) {
                                        // Acknowledge only after the delivered marker is stored.
                                        if (!Speech.prefs(context).edit()
                                                .putString("relay_delivered", seq)
                                                .putString("relay_last",
                                                        receipt.toString()).commit())
                                            return;
                                        request(baseUrl, token,
                                                "/v1/ack",
                                                new JSONObject().put("cursor",
                                                        cursor));
                                        result=delivered
                                                ? "Recibido y reproducido / 已接收并播报"
                                                : "Guardado sin voz. Revisa el volumen. / 已保存记录，未能播音，请检查音量";
                                    } else {
                                        // Failed speech is not acknowledged, so the receipt
                                        // returns after the 3 s retry delay.
                                        retryAt=System.currentTimeMillis()+3_000L;
                                        result="Voz pendiente / 语音未成功，将自动重试";
                                    }
                                    status(context, result);
                                } catch (Exception failure) {
                                    connectionFailed(context, failure);
                                    status(context, message(failure));
                                } finally {
                                    busy=false;
                                }
                            }));
                        } catch (Exception failure) {
                            busy=false;
                            status(context, message(failure));
                        }
                    });
                    // At most one receipt is spoken per tick, so the loop ends here.
                    return;
                }
                // Receipts that are not announced, or were already delivered, are acknowledged at
                // once and the loop moves on.
                request(baseUrl, token, "/v1/ack", new JSONObject().put("cursor",
                        cursor));
            }
        } catch (Exception failure) {
            // The poll start is passed only when the failure hit an unfinished poll. Earlier
            // failures use the last successful poll or the current time.
            connectionFailed(context,failure,observedDisconnect
                    ? disconnectObserved : -1L);
            status(context, message(failure));
            networkRetryAt = System.currentTimeMillis() + 3_000L;
            // 403 is treated as a membership refusal, with a one-minute wait. 401 removes the
            // token, which stops ticks until the user logs in again.
            if (failure instanceof ApiError && ((ApiError) failure).code == 403)
                // Membership refused: back off for a minute.
                networkRetryAt = System.currentTimeMillis() + 60_000L;
            if (failure instanceof ApiError && ((ApiError) failure).code == 401)
                expired(context);
        }
    }
}
