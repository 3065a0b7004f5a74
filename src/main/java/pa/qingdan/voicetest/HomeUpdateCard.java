/*
 * Builds a collapsible home-screen section that asks the configured relay server for its latest
 * published release and offers a download when that release is newer than the installed build. The
 * constructor reads the installed version code and creates the widgets. check() runs fetch() on a
 * background thread and applies the JSON result on the UI thread, updating latest, status, notes
 * and the download button. busy, checkedServer and lastCheck stop overlapping or too-frequent
 * automatic checks. close() marks the card closed and disconnects any open request, so a late
 * result is dropped.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class HomeUpdateCard {
    private final Activity activity;
    private final LinearLayout body;
    private final TextView status;
    private final TextView notes;
    private final Button download;
    private final Button check;
    /**
     * Stays -1 when the package version could not be read; a successful check then still reports
     * failure, because there is nothing to compare against.
     */
    private long installedCode = -1;
    private AppRelease latest;
    private String checkedServer = "";
    /**
     * elapsedRealtime of the last started check, used together with checkedServer to throttle
     * automatic checks.
     */
    private long lastCheck;
    private boolean busy;
    private boolean closed;
    /**
     * Volatile because fetch() sets it on the worker thread while close() reads it on the UI
     * thread to abort the request.
     */
    private volatile HttpURLConnection connection;

    HomeUpdateCard(Activity activity, LinearLayout column) {
        this.activity = activity;
        String running = t("No disponible", "未能读取");
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            running = info.versionName;
            // getLongVersionCode exists from API 28; older devices fall back to the int
            // versionCode.
            installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (Exception ignored) {
        }
        body = Ui.fold(activity, column,
                t("Actualizaciones", "版本更新"),
                t("Versión actual: ", "当前版本：") + running,
                "home_updates", false);
        status = Ui.text(activity, body,
                t("Comprueba las nuevas versiones aquí.", "新版本会显示在这里。"), 15, Ui.INK);
        notes = Ui.text(activity, body, "", 14, Ui.MUTED);
        notes.setVisibility(View.GONE);
        download = Ui.button(activity, body, t("Actualizar ahora", "立即更新"),
                true, this::download);
        download.setVisibility(View.GONE);
        check = Ui.button(activity, body,
                t("Buscar actualizaciones", "检查更新"), false, () -> check(true));
    }

    private String t(String es, String zh) {
        return Ui.t(activity, es, zh);
    }

    /**
     * A manual check always runs unless one is in flight or the card is closed. An automatic check
     * is skipped when it targets the same server within 60 seconds: a last check at 10 000 ms and
     * a call at 50 000 ms gives 40 000 < 60 000, so it returns.
     */
    void check(boolean manual) {
        if (closed || busy) return;
        String loaded = Speech.prefs(activity).getString("relay_url", "https://relay.example");
        // A blank stored URL falls back to the default server. An address that AppRelease.server
        // rejects shows the failure text instead of starting a request.
        String configured = loaded.trim().isEmpty() ? "https://relay.example" : loaded;
        final String server;
        try {
            server = AppRelease.server(configured);
        } catch (IllegalArgumentException invalid) {
            failure();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!manual && server.equals(checkedServer) && now - lastCheck < 60_000L) return;
        checkedServer = server;
        lastCheck = now;
        busy = true;
        // Previous results are cleared before the request starts, so the download button cannot
        // act on a stale release while a check is running.
        latest = null;
        download.setVisibility(View.GONE);
        notes.setVisibility(View.GONE);
        check.setEnabled(false);
        status.setText(t("Buscando actualizaciones…", "正在检查更新…"));
        new Thread(() -> {
            JSONObject data = null;
            try {
                data = fetch(server);
            } catch (Exception ignored) {
            }
            JSONObject result = data;
            activity.runOnUiThread(() -> {
                // The result is ignored once the card is closed or the activity is ending. busy is
                // then left set, which keeps later checks from starting on this card.
                if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                busy = false;
                check.setEnabled(true);
                if (result == null) {
                    failure();
                    return;
                }
                try {
                    if (!result.getBoolean("available")) {
                        status.setText(t("No hay una versión publicada para descargar.",
                                "暂无已发布的可下载版本。"));
                        return;
                    }
                    latest = new AppRelease(result.getString("version"),
                            result.getInt("versionCode"), result.getString("downloadPath"));
                    // The release is stored first, but without a known installed code it cannot be
                    // compared, so the user sees the failure text.
                    if (installedCode < 0) {
                        failure();
                        return;
                    }
                    if (latest.newerThan(installedCode)) {
                        status.setText(t("Nueva versión: ", "新版本：") + latest.version);
                        download.setVisibility(View.VISIBLE);
                        reveal(false);
                    } else if (latest.versionCode == installedCode) {
                        status.setText(t("Ya tienes la última versión.", "已是最新版本。"));
                    } else {
                        status.setText(t("Tu versión es más reciente que la publicada.",
                                "当前版本高于已发布版本。"));
                    }
                    JSONObject releaseNotes = result.optJSONObject("notes");
                    String language = Speech.prefs(activity).getString("ui_language", "es");
                    String text = releaseNotes == null ? "" : releaseNotes.optString(language, "");
                    // Notes are chosen by the ui_language preference and are shown for a newer or
                    // equal release, never for an older one.
                    if (!text.trim().isEmpty() && latest.versionCode >= installedCode) {
                        notes.setText(text);
                        notes.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignored) {
                    failure();
                }
            });
        }, "Boyin-update-check").start();
    }

    /**
     * Requests server + /v1/app-update. Any non-200 status, an oversized body or invalid JSON
     * throws, which check() turns into a null result.
     */
    private JSONObject fetch(String server) throws Exception {
        HttpURLConnection opened = (HttpURLConnection) new URL(server + "/v1/app-update")
                .openConnection();
        connection = opened;
        opened.setConnectTimeout(8000);
        opened.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx reply counts as a failure rather than being fetched
        // from another host.
        opened.setInstanceFollowRedirects(false);
        opened.setRequestProperty("Accept", "application/json");
        opened.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (opened.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Update check failed");
            try (InputStream input = opened.getInputStream();
                 ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The body is capped at 256 KiB (262 144 bytes): with 260 000 bytes already
                    // stored, a further 4096-byte read would reach 264 096 and abort.
                    if (data.size() + read > 256 * 1024) throw new IOException("Invalid release response");
                    data.write(buffer, 0, read);
                }
                return new JSONObject(data.toString("UTF-8"));
            }
        } finally {
            // Runs on success and on failure, so the socket is released and close() has nothing
            // left to disconnect.
            opened.disconnect();
            connection = null;
        }
    }

    private void failure() {
        latest = null;
        download.setVisibility(View.GONE);
        notes.setVisibility(View.GONE);
        status.setText(t("No se pudo comprobar. Conéctate e inténtalo de nuevo.",
                "检查失败，请联网后重试。"));
    }

    private void download() {
        // Re-checks that the release is newer, since the button is the only guard otherwise. The
        // download URL is built from the server that answered the check.
        if (latest == null || !latest.newerThan(installedCode)) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(latest.downloadUrl(checkedServer))));
        } catch (Exception ignored) {
            Ui.message(activity,
                    "No se pudo abrir la descarga. Instala o activa un navegador.",
                    "无法打开下载，请启用手机浏览器。");
        }
    }

    void expand() {
        reveal(true);
        check(true);
    }

    private void reveal(boolean animate) {
        Ui.setFoldExpanded(activity, body, "home_updates", true, animate);
    }

    /**
     * Disconnecting makes a blocked fetch() throw on its worker thread; the UI callback then sees
     * closed and returns.
     */
    void close() {
        closed = true;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }
}
