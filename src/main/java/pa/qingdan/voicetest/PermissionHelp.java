/*
 * Opens the system settings screens that grant, rebind and keep alive the notification listener,
 * and builds a diagnostic report about that state. Every settings jump goes through open. open
 * records any launch failure under the settings_result preference, so report can show it later.
 * Callers chain open attempts from the most specific page to a generic fallback. granted checks
 * access through NotificationManager on API 27+ and otherwise parses the secure setting string;
 * authorize and reconnect rely on it and on component for the same listener identity. The dialogs
 * show the report or maker-specific background hints, and their buttons lead back to these same
 * settings helpers.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.widget.Toast;

import java.util.Locale;

final class PermissionHelp {
    /**
     * Names the ReceiptListener service. Every grant check, settings-page extra and rebind request
     * in this class uses this one component, so they stay consistent with each other.
     */
    static ComponentName component(Context context) {
        return new ComponentName(context, ReceiptListener.class);
    }

    static boolean granted(Context context) {
        // The NotificationManager query exists from API 27. If it throws, control falls through to
        // the secure-setting scan below instead of answering false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try {
                return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .isNotificationListenerAccessGranted(component(context));
            } catch (RuntimeException ignored) {
            }
        }
        // The setting holds flattened component names joined by colons, such as "pkg/.A:pkg/.B". A
        // null value means no listener is enabled, so access is reported as not granted.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (enabled == null) return false;
        for (String flat : enabled.split(":")) {
            // Entries that fail to parse give null, which never equals the component, so malformed
            // pieces are simply skipped.
            if (component(context).equals(ComponentName.unflattenFromString(flat))) return true;
        }
        return false;
    }

    /**
     * Returns false instead of throwing when the launch fails. It also stores the action and
     * exception class in settings_result, such as "android.settings.SETTINGS:
     * ActivityNotFoundException", which report prints later.
     */
    static boolean open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException exception) {
            Speech.prefs(activity).edit()
                    .putString("settings_result", intent.getAction() + ": " + exception.getClass().getSimpleName())
                    .apply();
            return false;
        }
    }

    static void authorize(Activity activity) {
        // On API 30+ this tries the per-listener detail page first and passes the flattened
        // component. On success it overwrites the failure-free settings_result with a note. A
        // lower API level or a failed launch falls through to the general listener list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && open(activity, new Intent(
                "android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        component(activity).flattenToString()))) {
            Speech.prefs(activity).edit().putString("settings_result",
                    "Direct listener page requested / 已请求打开独立授权页").apply();
            return;
        }
        list(activity);
    }

    static void list(Activity activity) {
        // If even the general list cannot open, the user sees a dialog instead; open has already
        // stored the failure.
        if (!open(activity, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))) {
            new AlertDialog.Builder(activity)
                    .setMessage(Ui.clean(activity,
                            "No se puede abrir la página del sistema. / 系统未提供可打开的通知授权页。"))
                    .setPositiveButton("OK", null).show();
        }
    }

    static void appInfo(Activity activity) {
        // Tries this package's app info page first. If that fails it opens the main settings
        // screen, and the result of that second attempt is not checked.
        if (!open(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())))) {
            open(activity, new Intent(Settings.ACTION_SETTINGS));
        }
    }

    static void reconnect(Activity activity) {
        // A rebind only helps once access is granted, so without it the user is sent to authorize
        // instead.
        if (!granted(activity)) {
            authorize(activity);
            return;
        }
        try {
            // requestRebind only asks the system to reconnect. The stored message therefore
            // reports a request, not a confirmed connection.
            NotificationListenerService.requestRebind(component(activity));
            Speech.prefs(activity).edit().putString("settings_result",
                    "Reconexión solicitada / 已请求重新连接，请等待状态变化").apply();
        } catch (RuntimeException exception) {
            // A refused rebind is kept as its exception class so the diagnostics report shows it.
            Speech.prefs(activity).edit().putString("settings_result",
                    "Reconnect: " + exception.getClass().getSimpleName()).apply();
        }
    }

    /**
     * Builds a plain-text report with one "Label: value" line per item, read from preferences,
     * system services and static fields and helpers elsewhere in the app.
     */
    static String report(Context context) {
        String installer = "unknown";
        try {
            // API 30 moved installer lookup to getInstallSourceInfo. String.valueOf turns a null
            // installer into "null", and any exception keeps "unknown".
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? String.valueOf(context.getPackageManager()
                    .getInstallSourceInfo(context.getPackageName()).getInstallingPackageName())
                    : String.valueOf(context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName()));
        } catch (Exception ignored) {
        }
        SharedPreferences prefs = Speech.prefs(context);
        String decision = prefs.getString("relay_decision", "").trim();
        String poll = prefs.getString("relay_poll_decision", "").trim();
        // A blank stored decision is replaced with a readable placeholder, so that line never
        // shows up empty.
        if (decision.isEmpty()) decision = "none / 尚未收到远程到账";
        if (poll.isEmpty()) poll = "none / 尚无轮询结果";
        boolean resetPending = Relay.liveResetPending(context);
        // Both window lines print 600000 ms: the sender's ten minutes, 10 * 60 * 1000, and the
        // receiver's Relay.RECEIVER_RECOVERY_MS.
        // "Send-only active" is true only when Relay.sender is true and the enabled preference is
        // false.
        return "Receipt compatibility 1.4.13\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT + "\n"
                + "Build: " + Build.DISPLAY + "\n"
                + "Installer: " + installer + "\n"
                + "Notification access: " + granted(context) + "\n"
                + "Listener connected: " + ReceiptListener.connected + "\n"
                + "Enabled: " + prefs.getBoolean("enabled", false) + "\n"
                + "Capture active: " + Relay.captures(context) + "\n"
                + "Send-only active: " + (Relay.sender(context)
                && !prefs.getBoolean("enabled", false)) + "\n"
                + "Capture since: " + Relay.diagnosticTime(prefs.getLong("capture_since", 0)) + "\n"
                + "Sender freshness window: " + (10 * 60 * 1000L) + " ms inclusive\n"
                + "Receiver recovery lookback: " + Relay.RECEIVER_RECOVERY_MS + " ms before reconnect\n"
                + "Admitted receiver queue expiry: none before successful voice and ACK\n"
                + "Account signed in: " + Relay.logged(context) + "\n"
                + "Login activation: " + prefs.getString("relay_login_release", "none") + "\n"
                + "Membership access: " + Membership.allowed(context) + "\n"
                + "Membership status: " + RelayActivity.membership(Relay.cachedMe(context)
                .optJSONObject("membership")) + "\n"
                + "Language: " + prefs.getString("language", "es-PA") + "\n"
                + "Monitor service: " + MonitorService.running + "\n"
                + "Notification display: " + ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled() + "\n"
                + "Battery exemption: " + ((PowerManager) context
                .getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName()) + "\n"
                + "TTS preference: " + prefs.getString("tts_engine", "system default") + "\n"
                + "TTS voice: " + prefs.getString("tts_voice", "not selected") + "\n"
                + "Network voice: " + prefs.getBoolean("tts_network_voice", false) + "\n"
                + "Settings: " + prefs.getString("settings_result", "not opened") + "\n"
                + "Relay sending: " + prefs.getBoolean("relay_send", false) + "\n"
                + "Relay receiving: " + prefs.getBoolean("relay_receive", false) + "\n"
                + "Relay status: " + prefs.getString("relay_status", "") + "\n"
                + "Relay baseline ready: " + Relay.liveBaselineReady(context) + "\n"
                + "Relay reset pending: " + resetPending + "\n"
                + "Relay binding reset pending: " + Relay.liveBindingResetPending(context) + "\n"
                + "Relay recovery reset pending: " + Relay.liveRecoveryResetPending(context) + "\n"
                + "Relay reset reason: " + Relay.liveResetReason(context) + "\n"
                + "Relay reset clock: " + Relay.liveResetClock(context) + "\n"
                + "Relay reset since: " + Relay.diagnosticTime(Relay.liveResetSince(context)) + "\n"
                + "Relay accept floor: " + Relay.liveResetFloor(context) + "\n"
                + "Relay reset requested: " + Relay.diagnosticTime(Relay.liveResetRequested(context)) + "\n"
                + "Relay reset applied: " + Relay.diagnosticTime(Relay.liveResetAppliedAt(context)) + "\n"
                + "Relay last live poll: " + Relay.diagnosticTime(prefs.getLong(
                Relay.lastLivePollKey(context), -1)) + "\n"
                + "Relay last poll: " + poll + "\n"
                + "Relay last decision: " + decision + "\n"
                + "Sender network offline: " + Relay.senderOffline(context) + "\n"
                + "Sender outbox: " + Relay.outboxSummary(context) + "\n"
                + "Sender last decision: " + prefs.getString("relay_outbox_decision", "none") + "\n"
                + "Voice result: " + prefs.getString("voice_status", "not tested") + "\n"
                + "Voice error code: " + prefs.getInt("voice_error_code", 0) + "\n"
                + "Available voices: " + prefs.getString("tts_available_locales", "not queried") + "\n"
                + "Media volume: " + ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC) + "\n"
                + "Last recognition: " + prefs.getString("last_status", "not received") + "\n"
                + "Notification trace (no message text):\n" + prefs.getString("notification_trace", "none") + "\n"
                + "Restriction reason: not exposed by public API / 系统未通过公开接口提供限制原因";
    }

    static void diagnostics(Activity activity) {
        // The report is built once before the dialog opens, so the copied text is exactly the text
        // shown, even if state changes while the dialog is open.
        final String report = report(activity);
        new AlertDialog.Builder(activity)
                .setTitle(Ui.clean(activity, "Diagnóstico / 兼容性诊断"))
                .setMessage(report)
                .setPositiveButton(Ui.clean(activity, "Copiar / 复制"), (dialog, which) -> {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Receipt diagnostics", report));
                    // The toast confirms the clipboard write; the dialog is closed by the button
                    // press as usual.
                    Toast.makeText(activity, Ui.clean(activity, "Copiado / 已复制"), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(Ui.clean(activity, "Cerrar / 关闭"), null).show();
    }

    static void voiceSettings(Activity activity) {
        // Uses the TTS settings action string rather than a Settings constant. If no screen
        // handles it, this falls back to the main settings screen.
        if (!open(activity, new Intent("com.android.settings.TTS_SETTINGS"))) {
            open(activity, new Intent(Settings.ACTION_SETTINGS));
        }
    }

    static void notificationDisplay(Activity activity) {
        // The per-app notification page with EXTRA_APP_PACKAGE needs API 26. Older versions or a
        // failed launch go to appInfo, which itself falls back to main settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && open(activity, new Intent(
                Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()))) return;
        appInfo(activity);
    }

    static void battery(Activity activity) {
        // If the battery optimization list is unavailable, this falls back to the app info page,
        // where battery options are usually reachable.
        if (!open(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            appInfo(activity);
        }
    }

    static void backgroundHelp(Activity activity) {
        // Lowercasing with Locale.ROOT keeps the substring matches independent of the device
        // language. Manufacturer and brand are joined so that a match in either field counts.
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        String message;
        // The checks run in order and the first match wins. Makers that match none of them get the
        // generic battery-settings hint.
        if (brand.contains("huawei") || brand.contains("honor")) {
            message = "Inicio de apps: permitir inicio automático y ejecución en segundo plano. / 应用启动管理：允许自启动及后台活动。";
        } else if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            message = "Permitir inicio automático y quitar restricciones de batería. / 允许后台自启动；省电策略选择无限制。";
        } else if (brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")
                || brand.contains("vivo") || brand.contains("iqoo")) {
            message = "Permitir inicio automático y actividad en segundo plano. / 允许自启动及后台耗电。";
        } else if (brand.contains("samsung")) {
            message = "Batería: sin restricciones; evitar suspensión de esta app. / 电池设为不受限制，避免将此应用加入休眠列表。";
        } else {
            message = "Permitir actividad en segundo plano en los ajustes de batería de esta app. / 在应用电池设置中允许后台活动。";
        }
        // The title uses the raw manufacturer name. Both action buttons reuse appInfo and battery,
        // so those helpers' fallbacks apply here too.
        new AlertDialog.Builder(activity)
                .setTitle(Build.MANUFACTURER + " · " + Ui.t(activity,
                        "Ajustes de segundo plano", "后台运行设置"))
                .setMessage(Ui.clean(activity, message
                        + "\nLos nombres varían por versión. / 菜单名称以手机系统为准。"))
                .setPositiveButton(Ui.clean(activity, "Aplicación / 应用设置"),
                        (dialog, which) -> PermissionHelp.appInfo(activity))
                .setNeutralButton(Ui.clean(activity, "Batería / 电池"), (dialog, which) -> PermissionHelp.battery(activity))
                .setNegativeButton(Ui.clean(activity, "Cerrar / 关闭"), null).show();
    }

    static void restrictedHelp(Activity activity) {
        // The long bilingual message is passed as written, while the title and buttons go through
        // Ui.clean like the other dialogs.
        new AlertDialog.Builder(activity)
                .setTitle(Ui.clean(activity, "Acceso restringido / 受限设置"))
                .setMessage("Si el sistema indica ajustes restringidos, revisa Información de la app > menú > Permitir ajustes restringidos, solo si confías en este APK. No todos los equipos tienen esta opción.\n"
                        + "如果系统明确提示受限设置，在应用信息右上角菜单查看是否有允许受限设置；仅对你信任的安装包授权。入口因系统而异。")
                .setPositiveButton(Ui.clean(activity, "Aplicación / 应用信息"),
                        (dialog, which) -> PermissionHelp.appInfo(activity))
                .setNegativeButton(Ui.clean(activity, "Cerrar / 关闭"), null).show();
    }

}
