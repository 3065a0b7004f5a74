/*
 * Runs as a foreground service, with a silent low-importance ongoing notification, while spoken
 * receipt alerts are enabled or Relay wants the service. onCreate promotes it to the foreground
 * and sets running. onStartCommand starts Relay and runs checkPermission, which then repeats every
 * 30 seconds on the main looper. That check turns alerts off when notification access is missing,
 * stops the service once nothing needs it, and asks for a listener rebind when access is granted
 * but the listener is not connected. running is static and volatile so other classes, such as
 * MembershipSync, can read it.
 */
package pa.qingdan.voicetest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;

public final class MonitorService extends Service {
    private static final String CHANNEL = "receipt_monitor";
    /**
     * True only between a successful startForeground and onDestroy.
     */
    static volatile boolean running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkPermission = new Runnable() {
        @Override
        public void run() {
            boolean allowed = PermissionHelp.granted(MonitorService.this);
            SharedPreferences prefs = Speech.prefs(MonitorService.this);
            boolean enabled = prefs.getBoolean("enabled", false);
            // Missing notification access turns the enabled preference off, so alerts stay off
            // until they are enabled again.
            if (enabled && !allowed) {
                Speech.prefs(MonitorService.this).edit().putBoolean("enabled", false).apply();
                enabled = false;
            }
            boolean receiving = Relay.captures(MonitorService.this);
            if (receiving && !allowed) {
                Relay.status(MonitorService.this,
                        "Autoriza el acceso a notificaciones para enviar cobros. / 发送到账需要通知读取授权");
                // When Relay.receive returns false while access is missing, the service stops at
                // once without rescheduling the check.
                if (!Relay.receive(MonitorService.this)) {
                    Speech.stopExisting();
                    stopSelf();
                    return;
                }
            }
            // Nothing needs the service any more, so it stops and the 30-second loop is not
            // rescheduled.
            if (!enabled && !Relay.wantsService(MonitorService.this)) {
                Speech.stopExisting();
                stopSelf();
                return;
            }
            // 已授权但通知监听未连接时，请求系统重新绑定。
            if (receiving && allowed && !ReceiptListener.connected) {
                try {
                    NotificationListenerService.requestRebind(PermissionHelp.component(MonitorService.this));
                } catch (RuntimeException ignored) {
                }
            }
            handler.postDelayed(this, 30_000);
        }
    };

    /**
     * API 26+ must use startForegroundService. A refusal from the system is recorded in
     * settings_result and reported as false instead of being thrown.
     */
    static boolean start(Context context) {
        try {
            Intent service = new Intent(context, MonitorService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
            return true;
        } catch (RuntimeException error) {
            Speech.prefs(context).edit()
                    .putString("settings_result",
                            "No se pudo iniciar / 后台服务未启动: " + error.getClass().getSimpleName())
                    .apply();
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 记录开始接收的时间，只在尚未记录时写入。
        if (Relay.captures(this) && !Speech.prefs(this).contains("capture_since")) {
            Speech.prefs(this).edit()
                    .putLong("capture_since", System.currentTimeMillis())
                    .commit();
        }
        NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    "Avisos de cobro / 到账监听",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        // FLAG_IMMUTABLE makes the tap intent unchangeable by other apps; the notification simply
        // opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(Ui.t(this, "Avisos de cobro", "到账播报"))
                .setContentText(Ui.t(this, "Escuchando los avisos de tus apps", "正在监听到账通知"))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
        try {
            // API 34 requires a foreground service type, so the special-use type is passed there;
            // older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(130, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(130, notification);
            }
            running = true;
        } catch (RuntimeException error) {
            Speech.prefs(this).edit()
                    .putBoolean("enabled", false)
                    .putString("settings_result",
                            "Servicio bloqueado / 系统阻止后台服务: " + error.getClass().getSimpleName())
                    .apply();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service that failed to reach the foreground does nothing and asks not to be restarted.
        if (!running) return START_NOT_STICKY;
        Relay.start(this);
        // Removing any pending check first keeps repeated start commands from stacking several
        // 30-second loops.
        handler.removeCallbacks(checkPermission);
        checkPermission.run();
        // Sticky only while alerts are enabled or Relay wants the service, so the system restarts
        // it only when it is still needed.
        return Speech.prefs(this).getBoolean("enabled", false)
                || Relay.wantsService(this) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that MembershipSync and later start commands see the service as gone
        // before cleanup runs.
        running = false;
        Relay.stop();
        handler.removeCallbacksAndMessages(null);
        Speech.stopExisting();
        super.onDestroy();
    }
}
