/*
 * The launcher. Tab 0, home: the alerts switch, notification access and the listener, the last
 * receipt, today's totals, membership, sending and receiving between phones, updates, help and
 * diagnostics. Tab 2, voice: the announcement language, volume, a preview, the engine and its
 * voice data. render rebuilds the screen from preferences; on resume, and every two seconds while
 * resumed, it is redrawn when anything it shows has changed: membership, the day's count, access,
 * listener, service, relay and voice status, or language. Typed preview values are kept.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import pa.qingdan.cobros.ReceiptParser;

public final class MainActivity extends Activity {
    /**
     * Which page is built: 2 builds the voice page and any other value builds home. Only 0 and 2
     * reach the bottom bar, since tab 1 belongs to RelayActivity.
     */
    int tab;
    /**
     * Update card from the latest home render, or null while the voice tab is shown. While it is
     * null, redraw and onResume skip the update check.
     */
    HomeUpdateCard updates;
    /**
     * The state() string captured when the page was last built. refresh and onResume compare it
     * with a fresh state() to decide whether a rebuild is needed.
     */
    String shown = "";
    EditText amount, payer;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Uses redraw rather than render, so an update check also runs after each rebuild
            // caused by a changed state.
            if (!shown.equals(state())) redraw();
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A launch without the extra gets 0 and opens on home.
        tab = getIntent().getIntExtra("tab", 0);
        render();
        // The service starts when either local alerts are on or Relay reports that sending or
        // receiving needs it, not only when a switch is toggled.
        if (Speech.prefs(this).getBoolean("enabled", false) || Relay.wantsService(this))
            MonitorService.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Navigation reopens this activity with CLEAR_TOP and SINGLE_TOP, so the existing instance
        // receives the new tab here. setIntent keeps getIntent in step with it.
        setIntent(intent);
        tab = intent.getIntExtra("tab", 0);
        render();
    }

    String t(String es, String zh) {
        return Ui.t(this, es, zh);
    }

    /**
     * Returns the totals for the current scope and today's day. Index 0 is the receipt count and
     * index 1 the amount that home passes to ReceiptBook.money.
     */
    long[] today() {
        return ReceiptBook.get(this).totals(ReceiptBook.scope(this),
                ReceiptBook.day(System.currentTimeMillis()));
    }

    String state() {
        SharedPreferences prefs = Speech.prefs(this);
        // Joins with "|" every value the screen reads. Only the count is included, not the amount:
        // when a receipt raises today()[0] from 3 to 4, the string differs and the next tick
        // rebuilds.
        return Membership.stamp(this) + "|" + Membership.allowed(this) + "|" + today()[0] + "|"
                + PermissionHelp.granted(this) + "|" + ReceiptListener.connected + "|"
                + MonitorService.running + "|" + prefs.getString("relay_status", "") + "|"
                + prefs.getString("ui_language", "es") + "|" + prefs.getString("voice_status", "");
    }

    void redraw() {
        render();
        if (updates != null) updates.check(false);
    }

    void render() {
        // The previous card is closed before its page is replaced, so only one card is ever live.
        if (updates != null) updates.close();
        updates = null;
        LinearLayout root = Ui.column(this);
        Ui.screen(this, root);
        LinearLayout page = Ui.scroll(this, root);
        // shown is captured before the page is built. A value that changes during building leads
        // to at most one extra rebuild on the next tick.
        shown = state();
        if (tab == 2) voice(page);
        else home(page);
        Ui.navigation(this, root, tab == 2 ? 2 : 0);
    }

    void home(LinearLayout page) {
        Ui.title(this, page, t("Avisos de cobro", "到账播报"), 27);
        Ui.text(this, page, t("Tus cobros, en voz alta", "收款到账，语音播报"), 14, Ui.MUTED);

        LinearLayout alerts = Ui.card(this, page);
        Switch enabled = new Switch(this);
        enabled.setText(t("Escuchar mis cobros", "本机播报到账"));
        enabled.setTextSize(17);
        enabled.setChecked(Speech.prefs(this).getBoolean("enabled", false));
        alerts.addView(enabled);
        // By the time the click fires, the switch has already toggled, so isChecked is the
        // requested state. setEnabled may turn it back off.
        enabled.setOnClickListener(v -> setEnabled(enabled, enabled.isChecked()));
        boolean granted = PermissionHelp.granted(this);
        // Shows three states: access missing, access with the listener connected, and access while
        // the listener is not connected.
        Ui.text(this, alerts, t("Acceso a notificaciones", "通知读取权限") + ": " + (!granted
                ? t("Falta autorizar el acceso a notificaciones", "尚未授权读取通知")
                : ReceiptListener.connected ? t("Conectado", "已连接")
                : t("Lector desconectado · Reconectando", "通知监听未连接 · 正在重连")), 14, Ui.MUTED);
        Ui.button(this, alerts, t("Volver a conectar el lector", "重新连接通知监听"), false,
                () -> {
                    PermissionHelp.reconnect(this);
                    // Redraws at once so the effect of the reconnect on ReceiptListener.connected
                    // shows without waiting for the next two-second tick.
                    redraw();
                });

        // As in HistoryActivity, receipts show only with an allowed membership.
        boolean allowed = Membership.allowed(this);
        if (allowed) {
            LinearLayout last = Ui.card(this, page);
            Ui.text(this, last, t("Último aviso", "最近一笔到账"), 14, Ui.MUTED);
            String receipt = Speech.prefs(this).getString("last_receipt", "");
            Ui.title(this, last, receipt.isEmpty() ? t("Todavía no hay avisos", "暂无到账通知") : receipt, 18);
            long time = Speech.prefs(this).getLong("last_time", 0);
            // A last_time of 0 means no receipt has been stored yet, so no time line is shown.
            if (time > 0) Ui.text(this, last, ReceiptBook.format(time, "yyyy-MM-dd HH:mm:ss"), 13, Ui.MUTED);
        }

        // The day card is always added because it holds the history button, even when the totals
        // are hidden.
        long[] totals = today();
        LinearLayout day = Ui.card(this, page);
        if (allowed) {
            Ui.text(this, day, t("Cobros de hoy", "今日收款"), 14, Ui.MUTED);
            Ui.title(this, day, ReceiptBook.money(totals[1]), 26);
            Ui.text(this, day, t("Cobros: ", "收款笔数：") + totals[0], 15, Ui.INK);
        }
        Ui.button(this, day, t("Ver registros por día", "按日期查看记录"), false,
                () -> startActivity(new Intent(this, HistoryActivity.class)));

        Membership.card(this, page);
        phones(page);
        // Built after the membership and phones cards. The help fold's update button further down
        // calls expand on this card.
        updates = new HomeUpdateCard(this, page);

        LinearLayout help = Ui.fold(this, page, t("Ayuda y permisos", "帮助与权限"),
                t("Autorización y diagnóstico", "授权与诊断"), "help", false);
        Ui.button(this, help, t("Preguntas frecuentes", "常见问题"), false,
                () -> startActivity(new Intent(this, FaqActivity.class)));
        Ui.button(this, help, t("Ver diagnóstico", "查看诊断"), false,
                () -> PermissionHelp.diagnostics(this));
        Ui.button(this, help, t("Ajustes de segundo plano", "后台运行设置"), false,
                () -> PermissionHelp.backgroundHelp(this));
        Ui.button(this, help, t("Mostrar notificación de servicio", "显示后台服务通知"), false,
                () -> PermissionHelp.notificationDisplay(this));
        Ui.button(this, help, t("Ayuda con ajustes restringidos", "受限设置帮助"), false,
                () -> PermissionHelp.restrictedHelp(this));
        Ui.button(this, help, t("Quejas y sugerencias", "投诉与建议"), false,
                () -> startActivity(new Intent(this, FeedbackActivity.class)));
        Ui.button(this, help, t("Actualizar", "版本更新"), false, updates::expand);
        Ui.button(this, help, t("Idioma", "界面语言"), false,
                () -> Ui.chooseLanguage(this, this::redraw));
    }

    /**
     * Alerts need notification access and membership; turning them on starts capture from now
     * when nothing captured before, as Relay.setModes does for sending.
     */
    void setEnabled(Switch view, boolean on) {
        // Access is checked before membership. Either refusal turns the switch back off and
        // returns before anything is saved.
        if (on && !PermissionHelp.granted(this)) {
            view.setChecked(false);
            PermissionHelp.authorize(this);
            return;
        }
        if (on && !Membership.require(this)) {
            view.setChecked(false);
            return;
        }
        // Read before enabled is saved, so it reflects capture as it was before this change.
        boolean wasCaptured = Relay.captures(this);
        SharedPreferences.Editor edit = Speech.prefs(this).edit().putBoolean("enabled", on);
        // capture_since is set only when capture goes from off to on. ReceiptListener then ignores
        // notifications posted earlier, and a start time already set by sending is kept.
        if (on && !wasCaptured) edit.putLong("capture_since", System.currentTimeMillis());
        // commit writes synchronously, so the flag is stored before the service is started or
        // stopped below.
        edit.commit();
        // The service is stopped only when alerts are off and Relay no longer wants it.
        if (on || Relay.wantsService(this)) MonitorService.start(this);
        else stopService(new Intent(this, MonitorService.class));
    }

    void phones(LinearLayout page) {
        LinearLayout box = Ui.card(this, page);
        Ui.title(this, box, t("Entre teléfonos", "手机之间"), 19);
        boolean logged = Relay.logged(this);
        boolean send = Speech.prefs(this).getBoolean("relay_send", false);
        boolean receive = Speech.prefs(this).getBoolean("relay_receive", false);
        Switch sending = new Switch(this);
        sending.setText(t("Enviar mis cobros", "发送本机到账"));
        // A switch shows on only while logged in, even if its saved flag is true.
        sending.setChecked(logged && send);
        box.addView(sending);
        Switch receiving = new Switch(this);
        receiving.setText(t("Recibir de otro teléfono", "接收另一台手机的到账"));
        receiving.setChecked(logged && receive);
        box.addView(receiving);
        // One listener serves both switches and hands both states to Relay.setModes, so a tap on
        // one also re-saves the other unchanged.
        View.OnClickListener modes = v -> {
            if (!Relay.logged(this)) {
                ((Switch) v).setChecked(false);
                startActivity(new Intent(this, RelayActivity.class));
                return;
            }
            Relay.setModes(this, sending.isChecked(), receiving.isChecked());
            // This listener only ever starts the service; it never stops it.
            if (Relay.wantsService(this)) MonitorService.start(this);
            redraw();
        };
        sending.setOnClickListener(modes);
        receiving.setOnClickListener(modes);
        if (!logged) {
            Ui.text(this, box, t("Inicia sesión para compartir cobros", "登录后可在手机之间共享到账"), 14, Ui.MUTED);
            return;
        }
        boolean granted = PermissionHelp.granted(this);
        // The first unmet condition wins, in this order: sending off, no access, listener
        // disconnected, service stopped.
        Ui.text(this, box, !send ? t("Envío desactivado", "发送已关闭")
                : !granted ? t("Envío pendiente · Autoriza las notificaciones", "发送未生效 · 请授权读取通知")
                : !ReceiptListener.connected ? t("Envío pendiente · Reconectando el lector", "发送未生效 · 正在重连通知监听")
                : !MonitorService.running ? t("Envío pendiente · Servicio en segundo plano detenido", "发送未生效 · 后台服务已停止")
                : t("Envío activo", "发送中"), 14, Ui.INK);
        if (send) Ui.text(this, box, Relay.pending(this) + t(" cobros", " 笔待发送"), 14, Ui.MUTED);
        // Receiving becomes active only with a linked source and a running service.
        Ui.text(this, box, !receive ? t("Recepción desactivada", "接收已关闭")
                : !linkedSource() ? t("Recepción activada · Sin fuente vinculada", "接收已开启 · 暂无绑定来源")
                : !MonitorService.running ? t("Recepción pendiente · Servicio en segundo plano detenido", "接收未生效 · 后台服务已停止")
                : t("Recepción activa", "接收中"), 14, Ui.INK);
        String status = Speech.prefs(this).getString("relay_status", "");
        // Ui.clean keeps the half of a bilingual "es / zh" status that matches the interface
        // language.
        if (!status.isEmpty()) Ui.text(this, box, Ui.clean(this, status), 13, Ui.MUTED);
    }

    boolean linkedSource() {
        // Checks the cached relay profile; a missing shares array means no source is linked.
        JSONArray shares = Relay.cachedMe(this).optJSONArray("shares");
        String user = Speech.prefs(this).getString("relay_user", "");
        if (shares != null) for (int i = 0; i < shares.length(); i++) {
            JSONObject share = shares.optJSONObject(i);
            // A share counts only if its target is this user and its status is exactly "active";
            // other statuses are skipped.
            if (share != null && user.equals(share.optString("target"))
                    && "active".equals(share.optString("status"))) return true;
        }
        return false;
    }

    void voice(LinearLayout page) {
        LinearLayout fold = Ui.fold(this, page, t("Voz", "语音"),
                t("Idioma, volumen y voces sin conexión", "播报语言、音量与离线语音"), "voice", false);
        Ui.text(this, fold, t("Idioma de los avisos", "播报语言"), 14, Ui.MUTED);
        // tags and names are parallel arrays. Each radio id is the index plus one, and the
        // listener subtracts one: Cantonés has id 3, which maps to tags[2], "yue-HK".
        String[] tags = {"es-PA", "zh-CN", "yue-HK", "en-US"};
        String[][] names = {{"Español", "西班牙语"}, {"Mandarín", "普通话"}, {"Cantonés", "粤语"},
                {"Inglés", "英语"}};
        RadioGroup languages = new RadioGroup(this);
        String language = Speech.prefs(this).getString("language", "es-PA");
        for (int i = 0; i < tags.length; i++) {
            RadioButton option = new RadioButton(this);
            option.setText(t(names[i][0], names[i][1]));
            option.setId(i + 1);
            languages.addView(option);
            // If the saved language matches no tag, no button is checked.
            if (tags[i].equals(language)) languages.check(i + 1);
        }
        // Attached after the initial check, so building the page fires no change and writes
        // nothing.
        languages.setOnCheckedChangeListener((group, id) ->
                Speech.prefs(this).edit().putString("language", tags[id - 1]).apply());
        fold.addView(languages);

        int gain = Speech.prefs(this).getInt("voice_gain", 85);
        TextView level = Ui.text(this, fold, t("Intensidad: ", "音量：") + gain + "%", 14, Ui.INK);
        SeekBar volume = new SeekBar(this);
        volume.setMax(100);
        // The progress is set before the listener is attached, so it saves nothing. Later changes
        // save with apply on every step.
        volume.setProgress(gain);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                Speech.prefs(MainActivity.this).edit().putInt("voice_gain", value).apply();
                level.setText(t("Intensidad: ", "音量：") + value + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        fold.addView(volume);

        // The new field is filled from the old field before amount is reassigned, which is how a
        // rebuild keeps typed text. On the first build amount is null and the field starts empty.
        amount = Ui.field(this, fold, t("Monto en dólares", "金额（美元）"),
                amount == null ? "" : amount.getText().toString());
        payer = Ui.field(this, fold, t("Nombre del pagador (opcional)", "付款人姓名（可选）"),
                payer == null ? "" : payer.getText().toString());
        Ui.button(this, fold, t("Escuchar una muestra", "试听"), true, () -> {
            Long cents = ReceiptParser.parseCents(amount.getText().toString().trim());
            // The amount is validated before membership, so a bad amount shows a message without a
            // membership prompt.
            if (cents == null) {
                // Ui.message picks the language itself, so both texts are passed in directly.
                Ui.message(this, "Monto inválido", "金额无效");
                return;
            }
            if (!Membership.require(this)) return;
            String name = payer.getText().toString().trim();
            // "receipt" is the provider, which the English phrase reads as "Payment". true marks a
            // preview, whereas ReceiptListener passes false for live receipts. A blank payer
            // becomes null.
            Speech.get(this).speak("receipt", cents, true, name.isEmpty() ? null : name);
        });
        Ui.button(this, fold, t("Detener la voz", "停止播报"), false, Speech::stopExisting);
        Ui.button(this, fold, t("Elegir motor de voz", "选择语音引擎"), false, () -> Speech.engines(this));
        Ui.button(this, fold, t("Instalar o revisar voces", "安装或检查语音数据"), false,
                () -> Speech.prepareVoiceData(this));
        Ui.button(this, fold, t("Borrar audios guardados", "清除已保存的语音"), false, () ->
                new AlertDialog.Builder(this)
                        .setMessage(t("Los audios se crearán otra vez cuando hagan falta. ¿Borrarlos?",
                                "语音会在需要时重新生成。确定清除？"))
                        .setPositiveButton(t("Borrar", "清除"), (d, i) -> {
                            // Clearing runs only after the dialog is confirmed; Cancel does
                            // nothing.
                            Speech.clearCache(this);
                            Ui.message(this, "Audios borrados", "已清除保存的语音");
                        })
                        .setNegativeButton(t("Cancelar", "取消"), null).show());
        Ui.button(this, fold, t("Ajustes de voz del teléfono", "手机语音设置"), false,
                () -> PermissionHelp.voiceSettings(this));
        Ui.text(this, fold, Ui.clean(this, Speech.prefs(this).getString("voice_status", "")), 13, Ui.MUTED);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Every result is forwarded with its request code; Speech.voiceDataResult decides which
        // ones it acts on.
        Speech.voiceDataResult(this, request, result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the foreground flag on resume; onPause clears it.
        MembershipSync.foreground(this, true);
        // Uses render rather than redraw because the update check on the next line runs in either
        // case.
        if (!shown.equals(state())) render();
        if (updates != null) updates.check(false);
        // Removing before posting leaves at most one pending refresh.
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, 2000);
    }

    @Override
    protected void onPause() {
        MembershipSync.foreground(this, false);
        // Stops the periodic check while the activity is not in front.
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the last card built, since no later render will close it.
        if (updates != null) updates.close();
        super.onDestroy();
    }
}
