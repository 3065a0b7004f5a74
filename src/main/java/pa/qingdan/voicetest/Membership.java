/*
 * Decides whether the account's cached membership allows access, and shows the dialog and home
 * card that explain the current state. allowed() is the single gate used by require() and card().
 * Expiry is compared against a clock estimated by MembershipPolicy from the last server time
 * stored per profile. While the device stays on the same boot, that estimate follows elapsed time
 * rather than the wall clock. stamp() packs the type, expiry and active flag into one string.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class Membership {
    static final String ES =
            "Membresía inactiva o vencida. Contacta en Quejas y sugerencias para activarla.";
    static final String ZH = "会员未开通或已到期，请通过投诉建议联系开通。";

    /**
     * Returns -1 when the boot counter is missing or cannot be read.
     */
    static int boot(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException error) {
            return -1;
        }
    }

    /**
     * The stored boot defaults to -2 and the current boot must be at least 0, so a missing value
     * or an unreadable counter never counts as the same boot and the wall-clock fallback is used.
     */
    static long now(Context context) {
        SharedPreferences preferences = Speech.prefs(context);
        String scope = Relay.profile(context);
        return MembershipPolicy.now(
                System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                preferences.getLong(scope + "_server_time", 0),
                preferences.getLong(scope + "_server_elapsed", 0),
                preferences.getLong(scope + "_server_wall", 0),
                boot(context) >= 0 && preferences.getInt(scope + "_server_boot", -2) == boot(context));
    }

    /**
     * Requires a membership object in the cached profile; without one access is denied even for a
     * logged-in user.
     */
    static boolean allowed(Context context) {
        JSONObject me = Relay.cachedMe(context);
        JSONObject membership = me.optJSONObject("membership");
        if (membership == null) return false;
        return MembershipPolicy.allows(Relay.logged(context),
                membership.optBoolean("active"), membership.optString("type"),
                membership.optLong("expires"), now(context));
    }

    static String stamp(Context context) {
        JSONObject membership = Relay.cachedMe(context).optJSONObject("membership");
        return membership == null ? "" : membership.optString("type") + ":"
                + membership.optLong("expires") + ":" + membership.optBoolean("active");
    }

    static String reason(Context context) {
        return Ui.t(context, ES, ZH);
    }

    /**
     * Returns true when access is allowed. Otherwise it shows a dialog that sends logged-in users
     * to FeedbackActivity and others to RelayActivity, and returns false.
     */
    static boolean require(Activity activity) {
        if (allowed(activity)) return true;
        new AlertDialog.Builder(activity)
                .setTitle(Ui.t(activity, "Membresía", "会员服务"))
                .setMessage(Relay.logged(activity) ? reason(activity) : Ui.t(activity,
                        "Inicia sesión o regístrate para obtener una prueba de 24 horas.",
                        "请登录或注册，新账号注册赠送24小时试用。"))
                .setPositiveButton(Ui.t(activity,
                        Relay.logged(activity) ? "Contactar para activar" : "Iniciar sesión",
                        Relay.logged(activity) ? "联系开通" : "登录注册"), (dialog, which) ->
                        activity.startActivity(new Intent(activity,
                                Relay.logged(activity) ? FeedbackActivity.class : RelayActivity.class)))
                .setNegativeButton(Ui.t(activity, "Cerrar", "关闭"), null)
                .show();
        return false;
    }

    static void card(Activity activity, LinearLayout column) {
        LinearLayout card = Ui.card(activity, column);
        Ui.title(activity, card, Ui.t(activity, "Membresía", "会员服务"), 19);
        JSONObject me = Relay.cachedMe(activity);
        JSONObject membership = me.optJSONObject("membership");
        // Sets active to false on the object passed to the description, so a membership flagged
        // active but expired by the local clock is described as inactive.
        if (membership != null && !allowed(activity))
            try { membership.put("active", false); } catch (Exception ignored) { }
        Ui.text(activity, card, Relay.logged(activity)
                ? Ui.clean(activity, RelayActivity.membership(membership))
                : Ui.t(activity, "Inicia sesión o regístrate para obtener una prueba de 24 horas.",
                "请登录或注册，新账号注册赠送24小时试用。"), 14, Ui.MUTED);
        if (!allowed(activity)) Ui.text(activity, card, reason(activity), 14, Ui.MUTED);
        Ui.button(activity, card, Ui.t(activity,
                        Relay.logged(activity) ? "Contactar para activar" : "Iniciar sesión",
                        Relay.logged(activity) ? "联系开通" : "登录注册"), false, () ->
                activity.startActivity(new Intent(activity,
                        Relay.logged(activity) ? FeedbackActivity.class : RelayActivity.class)));
    }
}
