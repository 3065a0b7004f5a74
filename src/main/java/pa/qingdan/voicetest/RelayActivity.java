/*
 * Builds and rebuilds the account screen of a relay service: a sign-in form when logged out,
 * otherwise the membership state, linked phones, pending invitation links and the account's
 * sessions. Every server request goes through Relay with a callback that rechecks isFinishing
 * before touching views; the shared working flag lets only one sign-in, invitation or link action
 * run at a time. An invitation token can come from a launch link, a pasted link or saved state,
 * and checkInvite previews it once before offering to accept. While resumed, a 15-second poll
 * calls refresh, and a preference listener re-renders whenever the cached account data changes.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account screen: sign-in, linked phones, invitation links and sessions. */
public final class RelayActivity extends Activity {
    /**
     * url is never attached to a layout; it only carries the stored server address into auth and
     * the feedback screen.
     */
    EditText url, user, password, device;
    TextView state;
    LinearLayout page, account, details;
    Button login, register;
    /**
     * True while a sign-in, invite or link request is in flight; auth, call and createLink return
     * early while it is set, and each clears it as soon as its callback runs.
     */
    boolean working;
    /**
     * Guards checkInvite so the preview dialog opens once per token even though every successful
     * refresh calls it; it is reset on preview error, on cancel and when a new link is pasted.
     */
    boolean shownInvite;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, so a lambda passed
     * directly could be collected. It reacts only to this profile's "_me" key and only once the
     * logged-in layout exists.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener membershipChanged =
            (preferences, key) -> {
                if (key != null && key.equals(Relay.profile(this) + "_me")
                        && Relay.logged(this) && account != null)
                    renderMe(Relay.cachedMe(this), false);
            };
    /**
     * Posts to the main looper, so poll and everything it triggers run on the UI thread.
     */
    Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each run; onResume and onPause start and stop the loop.
     */
    final Runnable poll = new Runnable() {
        public void run() {
            refresh();
            statusHandler.postDelayed(this, 15000);
        }
    };
    /**
     * Pending invitation token; the empty string means none. It survives recreation through
     * onSaveInstanceState.
     */
    String invitation = "";

    /**
     * Picks between the Spanish and Chinese text through Ui.t; every label on this screen passes
     * through here.
     */
    String t(String es, String zh) { return Ui.t(this, es, zh); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Saved state takes priority, so a rotation does not reread the launch link.
        if (saved != null) invitation = saved.getString("invitation", "");
        else if (getIntent().getData() != null)
            invitation = tokenFrom(getIntent().getData().toString());
        // render() is also the reset path: language changes, sign-in, logout and the retry button
        // all call it to rebuild the whole screen from scratch.
        render();
    }

    void render() {
        LinearLayout root = Ui.column(this);
        Ui.screen(this, root);
        page = Ui.scroll(this, root);
        Ui.button(this, page, t("Volver al inicio", "返回首页"), false,
                this::finish);
        Ui.navigation(this, root, 1);
        Ui.title(this, page, t("Conexiones y ajustes", "手机绑定与连接设置"), 27);
        Ui.text(this, page, t("La vinculación se guarda. No necesitas repetir la invitación.",
                "绑定成功后会保存，无需重复邀请。"), 14, Ui.MUTED);
        Ui.button(this, page, t("Idioma", "界面语言"), false,
                () -> Ui.chooseLanguage(this, this::render));
        state = Ui.text(this, page, "", 14, Ui.MUTED);

        // Logged out: show only the sign-in form and stop, so account and details are not rebuilt
        // and renderMe does nothing.
        if (!Relay.logged(this)) {
            loginForm();
            if (!invitation.isEmpty()) state.setText(t(
                    "Inicia sesión con la cuenta del receptor.",
                    "请用接收方账号登录，再接受邀请。"));
            return;
        }
        account = Ui.card(this, page);
        Ui.title(this, account, Speech.prefs(this).getString("relay_user", ""), 21);
        details = Ui.column(this);
        page.addView(details);
        // First fill from the cached account data, so linked phones appear before the network
        // answers; refresh at the end replaces it with live data.
        renderMe(Relay.cachedMe(this), true);

        LinearLayout connect = Ui.fold(this, page, t("Añadir otro teléfono",
                "添加另一台手机"), t("Solo para una nueva vinculación",
                "只在添加新绑定时使用"), "connect", false);
        Ui.button(this, connect, t("Crear invitación", "生成邀请链接"), true,
                this::createLink);
        Ui.button(this, connect, t("Usar una invitación", "粘贴邀请链接"), false,
                this::pasteLink);
        // Invites another account by its username; call treats this path as an invite because it
        // ends in "/invite", so membership is checked first.
        Ui.button(this, connect, t("Invitar por nombre de usuario", "通过账号邀请"), false, () -> {
            EditText target = new EditText(this);
            target.setSingleLine(true);
            new AlertDialog.Builder(this)
                    .setTitle(t("Cuenta del receptor", "接收方账号"))
                    .setView(target)
                    .setPositiveButton(t("Invitar", "邀请"), (d, i) -> {
                        try {
                            // The JSONObject.put exception is swallowed, so a failure here just
                            // sends nothing.
                            call("/v1/share/invite",
                                    new JSONObject().put("username",
                                            target.getText().toString().trim()), false);
                        } catch (Exception ignored) {
                        }
                    })
                    .setNegativeButton(t("Cancelar", "取消"), null).show();
        });
        Ui.button(this, page, t("Actualizar estado", "刷新连接状态"), false,
                this::refresh);
        Ui.button(this, page, t("Quejas y sugerencias", "投诉与建议"), false,
                () -> startActivity(new Intent(this, FeedbackActivity.class)));
        Ui.button(this, page, t("Cerrar sesión", "退出账号"), false, () -> {
            new AlertDialog.Builder(this)
                    .setMessage(t("Tus vinculaciones se conservarán. Los envíos pendientes de este teléfono se borrarán. ¿Salir?",
                            "退出会保留手机绑定，但会清空本机尚未发送的通知。确定退出？"))
                    .setPositiveButton(t("Salir", "退出"), (d, i) ->
                            Relay.logout(this, (result, error) -> {
                                if (error != null) state.setText(Ui.clean(this, error));
                                else render();
                            }))
                    .setNegativeButton(t("Cancelar", "取消"), null).show();
        });
        refresh();
    }

    /**
     * Fields are read by auth, so this form must be built before either button can be pressed.
     */
    void loginForm() {
        LinearLayout card = Ui.card(this, page);
        Ui.title(this, card, t("Tu cuenta", "登录账号"), 20);
        Ui.text(this, card, t("Una sesión por cuenta. Cada teléfono utiliza su propia cuenta.",
                "每个账号仅一个在线会话，两台手机分别使用自己的账号。"), 14, Ui.MUTED);
        user = Ui.field(this, card, t("Usuario", "账号"),
                Speech.prefs(this).getString("relay_user", ""));
        password = Ui.password(this, card);
        Ui.text(this, card, t("Al registrarte recibes 24 horas de prueba. Después, todas las funciones requieren membresía. Solicita la activación en Quejas y sugerencias.",
                "注册成功赠送24小时试用；到期后所有业务功能均需开通会员，请在投诉建议联系开通。"), 14,
                Ui.MUTED);
        // Prefills the phone name from the manufacturer and model so the session list can tell
        // phones apart.
        device = Ui.field(this, card, t("Nombre de este teléfono", "本机名称"),
                Build.MANUFACTURER + " " + Build.MODEL);
        url = new EditText(this);
        url.setText(Speech.prefs(this).getString("relay_url", "https://relay.example"));
        login = Ui.button(this, card, t("Iniciar sesión", "登录"), true,
                () -> auth(false));
        register = Ui.button(this, card, t("Crear cuenta", "注册账号"), false,
                () -> auth(true));
        Ui.button(this, page, t("Actualizaciones de Boyin", "波音版本更新"), false, () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://relay.example/")));
            } catch (ActivityNotFoundException unavailable) {
                Ui.message(this, "Abre https://relay.example/ en tu navegador.",
                        "请在浏览器打开 https://relay.example/");
            }
        });
        Ui.button(this, page, t("Quejas y sugerencias", "投诉与建议"), false,
                () -> startActivity(new Intent(this, FeedbackActivity.class)
                        .putExtra("server", url.getText().toString().trim())));
    }

    void auth(boolean create) {
        if (working) return;
        // Length rule applies only to new accounts; sign-in sends any password to the server. For
        // example, a 7-character password is rejected here when registering but sent as is when
        // signing in.
        if (create && (password.length() < 8 || password.length() > 128)) {
            state.setText(t("La contraseña debe tener entre 8 y 128 caracteres.",
                    "密码需8至128位字符。"));
            return;
        }
        working = true;
        login.setEnabled(false);
        register.setEnabled(false);
        state.setText(t("Conectando…", "正在连接…"));
        // Buttons stay disabled until the callback; on success render replaces them, on error they
        // are re-enabled.
        Relay.login(this, url.getText().toString(), user.getText().toString(),
                password.getText().toString(), device.getText().toString(), create,
                (result, error) -> {
                    working = false;
                    // The password is cleared on success even if the screen is closing, so it does
                    // not linger in the field.
                    if (error == null) password.setText("");
                    if (isFinishing()) return;
                    if (error != null) {
                        state.setText(Ui.clean(this, error));
                        login.setEnabled(true);
                        register.setEnabled(true);
                    } else render();
                });
    }

    /**
     * Sends an account action with a JSON body; accept marks an invitation acceptance whose result
     * Relay.accepted records before the refresh.
     */
    void call(String path, JSONObject body, boolean accept) {
        if (working) return;
        // Accepting and inviting need membership; revoking shares, invites and sessions never
        // does, so a lapsed account can still clean up.
        if ((accept || path.endsWith("/invite")) && !Membership.require(this)) return;
        working = true;
        Relay.account(this, path, body, (result, error) -> {
            working = false;
            if (isFinishing()) return;
            if (error != null) {
                state.setText(Ui.clean(this, error));
                return;
            }
            if (accept) {
                Relay.accepted(this, result);
                invitation = "";
            }
            refresh();
        });
    }

    /**
     * Does not check working, so polling never blocks the other actions.
     */
    void refresh() {
        if (!Relay.logged(this)) return;
        Relay.account(this, "/v1/me", null, (me, error) -> {
            if (isFinishing()) return;
            if (error != null) {
                // The second login check tells a network failure, where saved links are still
                // shown, apart from a session the server has dropped.
                state.setText(Relay.logged(this)
                        ? t("Sin conexión. Mostrando las vinculaciones guardadas.",
                        "暂时无法连接，下面显示已保存的绑定。")
                        : t("Inicia sesión de nuevo. Las vinculaciones siguen guardadas.",
                        "请重新登录，原有绑定仍然保存。"));
                if (!Relay.logged(this))
                    Ui.button(this, page, t("Iniciar sesión", "登录"), true, this::render);
                return;
            }
            // Storing the reply rewrites the "_me" preference, so the listener may also call
            // renderMe; both paths draw the same data.
            Relay.rememberMe(this, me);
            state.setText(t("Conectado · Vinculaciones sincronizadas",
                    "已连接 · 绑定状态已同步"));
            renderMe(me, false);
            // Each successful refresh retries a pending invitation, which lets a token from the
            // launch link wait until sign-in.
            checkInvite();
        });
    }

    /**
     * Rebuilds the membership text and the shares, invites and sessions sections from one account
     * JSON; first is not read here.
     */
    void renderMe(JSONObject me, boolean first) {
        // details exists only after the logged-in layout has been built, so calls from the
        // listener or a callback before then do nothing.
        if (details == null) return;
        JSONObject membership = me.optJSONObject("membership");
        // When Membership.allowed is false the reply is edited in place to active false, so the
        // label below reads inactive whatever the server said.
        if (membership != null && !Membership.allowed(this)) try {
            membership.put("active", false);
        } catch (Exception ignored) {
        }
        details.removeAllViews();
        if (account != null) {
            account.removeAllViews();
            Ui.title(this, account, Speech.prefs(this).getString("relay_user", ""), 21);
            Ui.text(this, account, Ui.clean(this, membership(me.optJSONObject("membership"))), 14,
                    Ui.MUTED);
            if (!Membership.allowed(this))
                Ui.text(this, account, Membership.reason(this), 14, Ui.MUTED);
        }
        JSONArray shares = me.optJSONArray("shares");
        String login = Speech.prefs(this).getString("relay_user", "");
        int total = 0;
        if (shares != null) for (int i = 0; i < shares.length(); i++) {
            JSONObject link = shares.optJSONObject(i);
            if (link == null) continue;
            total++;
            String id = link.optString("id");
            // A share is incoming when this user is its target; peer is then the source, otherwise
            // the target.
            boolean incoming = login.equals(link.optString("target"));
            boolean active = "active".equals(link.optString("status"));
            String peer = incoming ? link.optString("source") : link.optString("target");
            // The fold key includes the share id so each share's fold has its own key.
            LinearLayout box = Ui.fold(this, details, peer + " · "
                            + t(active ? "Vinculado" : "Esperando aceptación",
                            active ? "已绑定" : "等待接受"),
                    t(incoming ? "Recibir sus avisos de cobro" : "Enviar mis avisos a esta cuenta",
                            incoming ? "接收对方的到账播报" : "向此账号发送到账通知"),
                    "share_" + id, false);
            if (active) Ui.text(this, box, t("Guardado en tu cuenta. No requiere otra invitación.",
                    "绑定已保存在账号中，无需再次邀请。"), 13, Ui.MUTED);
            // Only the receiving side can accept, and only while the share is not yet active.
            if (incoming && !active) Ui.button(this, box,
                    t("Aceptar y recibir", "接受并开启接收"), true,
                    () -> confirm(t("¿Recibir sus avisos?", "接收此账号的到账播报？"),
                            "/v1/share/accept", id, true));
            // The same revoke path cancels a pending share or removes an active one.
            Ui.button(this, box, t(active ? "Quitar vinculación" : "Cancelar invitación",
                    active ? "解除绑定" : "取消邀请"), false,
                    () -> confirm(t("¿Quitar esta vinculación? Solo se volverá a conectar con una nueva autorización.",
                            "确定解除绑定？解除后需要重新授权才能连接。"), "/v1/share/revoke", id, false));
        }
        // total counts only entries that parsed as objects, so a list with no usable entries still
        // shows the empty card.
        if (total == 0) {
            LinearLayout empty = Ui.card(this, details);
            Ui.title(this, empty, t("Sin teléfonos vinculados", "暂无已绑定手机"), 19);
            Ui.text(this, empty,
                    t("Abre Añadir otro teléfono para crear o aceptar una invitación.",
                            "展开“添加另一台手机”，生成或接受邀请。"), 14, Ui.MUTED);
        }
        JSONArray invites = me.optJSONArray("inviteLinks");
        if (invites != null) {
            // The pending-invites fold is created lazily, so it appears only when at least one
            // unused link exists.
            LinearLayout fold = null;
            for (int i = 0; i < invites.length(); i++) {
                JSONObject item = invites.optJSONObject(i);
                // Used links are skipped because the share they created is already listed above.
                if (item == null || item.optBoolean("used")) continue;
                if (fold == null) fold = Ui.fold(this, details,
                        t("Invitaciones pendientes", "待使用邀请"),
                        t("Válidas por 7 días; las vinculaciones aceptadas se conservan.",
                                "邀请链接有效期为 7 天，接受后的绑定长期保留。"),
                        "pending", false);
                String id = item.optString("id");
                Ui.button(this, fold, t("Cancelar esta invitación", "撤销此邀请"), false,
                        () -> confirm(t("¿Cancelar el enlace sin usar?", "撤销这条未使用的邀请链接？"),
                                "/v1/invite-link/revoke", id, false));
            }
        }
        JSONArray devices = me.optJSONArray("devices");
        if (devices != null) {
            LinearLayout fold = Ui.fold(this, details, t("Sesión de la cuenta", "账号登录会话"),
                    t("Una sola sesión activa", "同一账号仅一个在线会话"), "sessions", false);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device == null) continue;
                Ui.text(this, fold, device.optString("name")
                                + (device.optBoolean("current")
                                ? t(" · Este teléfono", " · 当前手机") : ""),
                        14, Ui.INK);
                // The current session gets no revoke button, so this phone cannot end its own
                // session from this list.
                if (!device.optBoolean("current")) {
                    String id = device.optString("id");
                    Ui.button(this, fold, t("Cerrar esta sesión", "退出此会话"), false,
                            () -> confirm(t("¿Cerrar esta sesión?", "退出此会话？"),
                                    "/v1/device/revoke", id, false));
                }
            }
        }
    }

    /**
     * Needs membership and no request in flight; the server returns the shareable link in "url".
     */
    void createLink() {
        if (working || !Membership.require(this)) return;
        working = true;
        Relay.account(this, "/v1/invite-link/create", new JSONObject(), (result, error) -> {
            working = false;
            if (isFinishing()) return;
            if (error != null) {
                state.setText(Ui.clean(this, error));
                return;
            }
            String link = result.optString("url");
            new AlertDialog.Builder(this)
                    .setTitle(t("Invitar otro teléfono", "邀请另一台手机"))
                    .setMessage(t("Se acepta una sola vez. Después, la vinculación queda guardada.",
                            "对方接受一次即可，之后绑定会保存。") + "\n\n" + link)
                    .setPositiveButton(t("Copiar", "复制"), (d, i) -> {
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("Boyin", link));
                        // Every dialog button refreshes, so the new link shows up under pending
                        // invitations.
                        refresh();
                    })
                    .setNeutralButton(t("Compartir", "分享"), (d, i) -> {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, link),
                                t("Invitar", "发送邀请")));
                        refresh();
                    })
                    .setNegativeButton(t("Cerrar", "关闭"), (d, i) -> refresh())
                    .show();
        });
    }

    void pasteLink() {
        // Membership is checked before the dialog opens, so a lapsed account is never asked for a
        // link.
        if (!Membership.require(this)) return;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(t("Pega el enlace de invitación", "粘贴邀请链接"))
                .setView(input)
                .setPositiveButton(t("Continuar", "继续"), (d, i) -> {
                    invitation = tokenFrom(input.getText().toString().trim());
                    // Reset so the new token is previewed even if an earlier one already was.
                    shownInvite = false;
                    if (invitation.isEmpty()) state.setText(t("Enlace inválido", "邀请链接格式错误"));
                    else checkInvite();
                })
                .setNegativeButton(t("Cancelar", "取消"), null).show();
    }

    static String tokenFrom(String link) {
        try {
            if (link.matches("[a-f0-9]{64}")) return link;
            Uri uri = Uri.parse(link);
            boolean recognized = ("https".equals(uri.getScheme())
                    && "relay.example".equals(uri.getHost())
                    && uri.getPath() != null && uri.getPath().startsWith("/invite/"))
                    || ("qingdanbobao".equals(uri.getScheme())
                    && "invite".equals(uri.getHost()));
            String token = uri.getLastPathSegment();
            return recognized && token != null && token.matches("[a-f0-9]{64}")
                    ? token : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    void checkInvite() {
        // Needs a token, no open preview, no action in flight and a session; otherwise a later
        // refresh tries again.
        if (invitation.isEmpty() || shownInvite || working || !Relay.logged(this)) return;
        shownInvite = true;
        // The token is copied so the accept sends the value that was previewed even if invitation
        // changes while the dialog is open.
        String link = invitation;
        Relay.account(this, "/v1/invite-link/preview?token=" + link, null,
                (preview, error) -> {
                    if (isFinishing()) return;
                    if (error != null) {
                        state.setText(Ui.clean(this, error));
                        shownInvite = false;
                        return;
                    }
                    // An existing link drops the token without a dialog, so later refreshes stop
                    // asking.
                    if (preview.optBoolean("alreadyLinked")) {
                        invitation = "";
                        state.setText(t("Ya está vinculado. No necesitas autorizar de nuevo.",
                                "已经绑定，无需重新授权。"));
                        return;
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(t("Aceptar invitación", "接受邀请"))
                            .setMessage(t("Recibir avisos de ", "接收以下账号的到账播报：")
                                    + preview.optString("source"))
                            .setPositiveButton(t("Aceptar y recibir", "接受并开启接收"),
                                    (d, i) -> {
                                        try {
                                            // The token stays pending until call's accept
                                            // succeeds; one refused or failed is offered again
                                            // by a later refresh.
                                            shownInvite = false;
                                            call("/v1/invite-link/accept",
                                                    new JSONObject().put("token", link),
                                                    true);
                                        } catch (Exception ignored) {
                                        }
                                    })
                            .setNegativeButton(t("Cancelar", "取消"),
                                    (d, i) -> shownInvite = false)
                            .show();
                });
    }

    /**
     * permanent and active gives the permanent label; any inactive membership, permanent or not,
     * gives the inactive label. Otherwise the label is chosen by type, any unknown type falling to
     * the annual one, followed by "expires" formatted in a fixed UTC-5 zone whatever the phone's
     * own zone is.
     */
    static String membership(JSONObject membership) {
        if (membership == null) return "";
        String type = membership.optString("type");
        if ("permanent".equals(type) && membership.optBoolean("active"))
            return "Membresía permanente / 永久会员";
        if (!membership.optBoolean("active"))
            return "Membresía inactiva o vencida / 会员未开通或已到期";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("America/Panama"));
        return ("trial".equals(type)
                ? "Prueba de 24 horas / 24小时试用"
                : "month".equals(type)
                ? "Membresía mensual / 月会员"
                : "Membresía anual / 年会员") + "\n"
                + df.format(new Date(membership.optLong("expires"))) + " (UTC-5)";
    }

    /**
     * Every destructive or accepting action goes through this confirmation; the request body is
     * always {"id": id}.
     */
    void confirm(String message, String path, String id, boolean accept) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(t("Confirmar", "确定"), (d, i) -> {
                    try {
                        call(path, new JSONObject().put("id", id), accept);
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton(t("Cancelar", "取消"), null)
                .show();
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so cached account changes redraw the screen only
        // while it is visible.
        Speech.prefs(this).registerOnSharedPreferenceChangeListener(membershipChanged);
        MembershipSync.foreground(this, true);
        // Any queued poll is removed before posting, so repeated resumes never run two loops.
        statusHandler.removeCallbacks(poll);
        statusHandler.postDelayed(poll, 15000);
    }

    @Override protected void onPause() {
        Speech.prefs(this).unregisterOnSharedPreferenceChangeListener(membershipChanged);
        MembershipSync.foreground(this, false);
        statusHandler.removeCallbacks(poll);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Keeps an unaccepted token across recreation; onCreate reads it back before looking at
        // the launch link.
        state.putString("invitation", invitation);
        super.onSaveInstanceState(state);
    }
}
