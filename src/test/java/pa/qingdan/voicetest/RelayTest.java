/*
 * Drives the app's relay jobs end to end against a RelayServer that startRelay opens on a free
 * localhost port before each test, with the app's relay_url setting pointed at it. The helpers
 * reach the server in three ways: register calls it directly through Relay.request, pay edits its
 * in-memory Account objects, and signIn goes through the app's own Relay.login. field and shows
 * search an activity's view tree for inputs and texts. Each test then runs one relay job and
 * checks stored preferences, the server's state or the texts on screen.
 */
package pa.qingdan.voicetest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pa.qingdan.voicetest.HomeScreenTest.find;
import static pa.qingdan.voicetest.HomeScreenTest.texts;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import relay.RelayServer;

/** The account, sending, receiving, membership and update jobs against the relay stand-in. */
public class RelayTest extends AppTest {
    /**
     * A new server for each test, stopped in stopRelay, so accounts, sessions and shares never
     * carry over from one test to the next.
     */
    RelayServer relay;
    /**
     * Built from the port the server actually bound, because startRelay asks for port 0.
     */
    String url;
    /**
     * Its path is given to the server as the release file, which the server reads on every update
     * call. The file starts empty, which the server's parser rejects, so the update check answers
     * available false until a test writes JSON into it.
     */
    File release;

    @Before
    public void startRelay() throws Exception {
        release = File.createTempFile("release", ".json");
        // The server loads its keystore in the constructor, so the relay.keystore and
        // relay.storepass system properties must be set for the test run.
        relay = RelayServer.start(0, System.getProperty("relay.keystore"),
                System.getProperty("relay.storepass"), release.getPath());
        url = "https://localhost:" + relay.port();
        // commit writes the preference before it returns, so no activity or Relay call can read
        // the old address.
        Speech.prefs(context).edit().putString("relay_url", url).commit();
    }

    @After
    public void stopRelay() {
        relay.stop();
        release.delete();
    }

    /** The other phone's app registers its own account. */
    String register(String user) throws Exception {
        // Goes straight to the server without the app's stored session. The password, for example
        // "secreto-ana" with 11 characters, stays inside the server's 8 to 128 limit. The returned
        // token lets later Relay.request calls act as that user.
        return Relay.request(url, "", "/v1/register", new JSONObject().put("username", user)
                .put("password", "secreto-" + user).put("device", "other")).getString("token");
    }

    /** Test code alone makes an account paid; the stand-in itself never does. */
    void pay(String user) {
        // Changes the live Account in the server's map, so the next request sees the paid state
        // without any HTTP call.
        RelayServer.Account account = relay.accounts.get(user);
        account.type = "month";
        // Thirty days in milliseconds is 30 × 86,400,000 = 2,592,000,000, which is more than an
        // int can hold; the L suffix keeps the multiplication in long.
        account.expires = System.currentTimeMillis() + 30L * 86_400_000L;
        account.active = true;
        // Raising the revision is what the server's membership watch looks for. Its loop rechecks
        // every 200 ms, so it sees the change even though nothing calls notify.
        account.revision++;
    }

    void signIn(String user) throws Exception {
        // One-element arrays carry the callback's results out, because a lambda can only capture
        // effectively final locals.
        String[] error = {null};
        boolean[] done = {false};
        Relay.login(context, url, user, "secreto-" + user, "phone", false, (me, failure) -> {
            error[0] = failure;
            done[0] = true;
        });
        await(() -> done[0]);
        // The test fails unless the callback reports no failure.
        assertEquals(null, error[0]);
    }

    static EditText field(android.app.Activity activity, String hint) {
        // Matches the hint rather than the text, so a field is found whether or not it has been
        // filled in.
        for (TextView view : texts(activity.getWindow().getDecorView()))
            if (view.getHint() != null && hint.contentEquals(view.getHint())) return (EditText) view;
        throw new AssertionError("no field " + hint);
    }

    static boolean shows(android.app.Activity activity, String text) {
        // Compares the whole text exactly; await calls it repeatedly to wait for a status line to
        // appear.
        for (TextView view : texts(activity.getWindow().getDecorView()))
            if (view.getText().toString().equals(text)) return true;
        return false;
    }

    static void confirm() {
        // Presses the positive button of the dialog opened most recently.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registerSignOutAndSignInThroughTheAccountScreen() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        RelayActivity account = Robolectric.buildActivity(RelayActivity.class).setup().get();
        field(account, "Usuario").setText("ana");
        field(account, "Contraseña").setText("secreto-ana");
        find(account, "Crear cuenta").performClick();
        await(() -> shows(account, "Conectado · Vinculaciones sincronizadas"));
        assertTrue(Relay.logged(context));
        assertEquals("ana", relay.accounts.get("ana").name);
        // The server creates accounts unpaid, so the inactive-membership line is expected on
        // screen.
        find(account, "Membresía inactiva o vencida");

        find(account, "Cerrar sesión").performClick();
        confirm();
        await(() -> shows(account, "Crear cuenta"));
        assertFalse(Relay.logged(context));

        // A wrong password first. The screen shows only the Spanish half of the server's bilingual
        // 401 message.
        field(account, "Contraseña").setText("otra");
        find(account, "Iniciar sesión").performClick();
        await(() -> shows(account, "Usuario o contraseña incorrectos"));
        field(account, "Contraseña").setText("secreto-ana");
        find(account, "Iniciar sesión").performClick();
        await(() -> shows(account, "Conectado · Vinculaciones sincronizadas"));
        assertTrue(Relay.logged(context));

        // Another phone ends this session; signing out here still signs out.
        String other = Relay.request(url, "", "/v1/login", new JSONObject().put("username", "ana")
                .put("password", "secreto-ana").put("device", "other")).getString("token");
        // Revokes the app's own session from the second session; the server removes the session
        // whose id matches relay_device. After that, route answers 401 to the app's token before
        // it ever reaches /v1/logout.
        Relay.request(url, other, "/v1/device/revoke",
                new JSONObject().put("id", Speech.prefs(context).getString("relay_device", "")));
        find(account, "Cerrar sesión").performClick();
        confirm();
        await(() -> shows(account, "Crear cuenta"));
        assertFalse(Relay.logged(context));
    }

    @Test
    public void invitationLinkAndInviteByNameAreAcceptedAndListed() throws Exception {
        // All three accounts must be paid, because creating a link (luis), inviting by name (eva)
        // and accepting (ana) each pass through the server's paid() check, which answers 403
        // otherwise.
        String luis = register("luis");
        String eva = register("eva");
        register("ana");
        pay("luis");
        pay("eva");
        pay("ana");
        signIn("ana");
        String link = Relay.request(url, luis, "/v1/invite-link/create", new JSONObject()).getString("url");
        // Opens the link as a VIEW intent, as tapping it would.
        RelayActivity account = Robolectric.buildActivity(RelayActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Waits for the confirmation dialog whose message ends with the name of the link's owner.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("luis"));
        confirm();
        await(() -> shows(account, "▸ luis · Vinculado"));
        assertTrue(Speech.prefs(context).getBoolean("relay_receive", false));

        // Inviting by name creates a share that stays pending, with eva as source and ana as
        // target; the app only sees it after a refresh.
        Relay.request(url, eva, "/v1/share/invite", new JSONObject().put("username", "ana"));
        find(account, "Actualizar estado").performClick();
        await(() -> shows(account, "Aceptar y recibir"));
        find(account, "Aceptar y recibir").performClick();
        confirm();
        await(() -> shows(account, "▸ eva · Vinculado"));
    }

    @Test
    public void receiptTravelsFromSenderToReceiverAndIsAcknowledgedAfterItPlays() throws Exception {
        String luis = register("luis");
        String ana = register("ana");
        pay("ana");
        pay("luis");
        String link = Relay.request(url, luis, "/v1/invite-link/create", new JSONObject()).getString("url");
        // The link between luis and ana is made entirely on the server. The app is used first as
        // the sender and then as the receiver.
        Relay.request(url, ana, "/v1/invite-link/accept",
                new JSONObject().put("token", RelayActivity.tokenFrom(link)));

        signIn("luis");
        Relay.setModes(context, true, false);
        long now = System.currentTimeMillis();
        // 1250 cents is 12.50, inside the server's range of 1 to 99,999,999,999 cents. The tick
        // must post it, so nothing is left pending.
        assertTrue(Relay.enqueue(context, "yappy", 1250, "Ana", now, "r1", true));
        Relay.tick(context);
        assertEquals(0, Relay.pending(context));

        phonePlays();
        signIn("ana");
        Relay.setModes(context, false, true);
        Relay.tick(context);
        // After the receiving tick, the receipt book holds one receipt of 1250 cents for that day.
        long[] recorded = ReceiptBook.get(context).totals(ReceiptBook.scope(context), ReceiptBook.day(now));
        assertArrayEquals(new long[]{1, 1250}, recorded);
        String waiting = "/v1/receipts/next?realtime=1";
        // The server's next call still returns the entry, because next skips only entries at or
        // below the account's acknowledged cursor, and nothing has acknowledged this one yet.
        assertTrue(Relay.request(url, ana, waiting, null).has("receipt"));
        // Advances the main looper one second at a time until relay_status reports that the
        // receipt was received and played.
        await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return Speech.prefs(context).getString("relay_status", "").startsWith("Recibido y reproducido");
        });
        assertEquals("Reproducido / 已播报", Speech.prefs(context).getString("voice_status", ""));
        // Once the receipt has played, the app has acknowledged it, so next finds no entry above
        // the cursor.
        assertFalse(Relay.request(url, ana, waiting, null).has("receipt"));

        // Clears Relay.historyAt and the stored history cursor, so syncHistory reads the server's
        // history from the start. Totals that stay the same show that a replayed receipt is not
        // counted twice.
        Relay.historyAt = 0;
        Speech.prefs(context).edit().remove(Relay.profile(context) + "_history_cursor").commit();
        Relay.syncHistory(context, url, TokenVault.read(context));
        assertArrayEquals(recorded, ReceiptBook.get(context).totals(ReceiptBook.scope(context), ReceiptBook.day(now)));
    }

    @Test
    public void membershipSyncReplacesTheCachedMembership() throws Exception {
        register("ana");
        signIn("ana");
        // The account comes from register only, so it starts unpaid.
        assertFalse(Membership.allowed(context));
        // pay() runs after the sync has started, so a membership that becomes allowed can only
        // have come through the sync.
        MembershipSync.foreground(context, true);
        pay("ana");
        await(() -> Membership.allowed(context));
        assertEquals("month", Relay.cachedMe(context).getJSONObject("membership").getString("type"));
    }

    @Test
    public void updateCardOffersANewerReleaseFromTheSameServer() throws Exception {
        // The server merges these fields into its reply after available true. The app builds the
        // download address from downloadPath.
        Files.write(release.toPath(), ("{\"version\": \"1.4.14\", \"versionCode\": 10414,"
                + " \"downloadPath\": \"/download/cobros.apk\", \"notes\": {\"es\": \"Mejoras\"}}")
                .getBytes(StandardCharsets.UTF_8));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shows(home, "Nueva versión: 1.4.14"));
        find(home, "Mejoras");
        find(home, "Actualizar ahora").performClick();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download address is the relay URL followed by downloadPath, so the file comes from
        // the same server.
        assertEquals(url + "/download/cobros.apk", download.getDataString());
    }

    @Test
    public void tickErrorPaths() throws Exception {
        String luis = register("luis");
        pay("luis");
        signIn("luis");
        // 400: the entry moves to the rejected list and the next one goes on.
        Relay.setModes(context, true, false);
        // The bank is null, so the server's text() check answers 400.
        Relay.enqueue(context, null, 500, "", System.currentTimeMillis(), "bad", true);
        Relay.enqueue(context, "bac", 700, "", System.currentTimeMillis(), "good", true);
        Relay.tick(context);
        JSONArray rejected = Relay.rejected(context);
        assertEquals(1, rejected.length());
        assertEquals("bad", rejected.getJSONObject(0).getString("id"));
        assertEquals(400, rejected.getJSONObject(0).getInt("rejectedCode"));
        assertEquals(0, Relay.pending(context));

        // 403: a lapsed membership that the cached account still allows backs off for a minute.
        relay.accounts.get("luis").active = false;
        Relay.enqueue(context, "bac", 900, "", System.currentTimeMillis(), "later", true);
        Relay.tick(context);
        assertEquals(1, Relay.pending(context));
        // More than 50 s ahead: a one-minute back-off, with room for the time the tick itself
        // took.
        assertTrue(Relay.networkRetryAt - System.currentTimeMillis() > 50_000);

        // 401 to the queued send: another phone ended this session, so it expires.
        Relay.request(url, luis, "/v1/device/revoke",
                new JSONObject().put("id", Speech.prefs(context).getString("relay_device", "")));
        // Clears the back-off so this tick sends at once and meets the 401.
        Relay.networkRetryAt = 0;
        Relay.tick(context);
        assertFalse(Relay.logged(context));

        // A transport failure marks the sender offline and asks for a receiver recovery.
        signIn("luis");
        Relay.setModes(context, true, true);
        Relay.liveRequestApplied(context);
        // With the server stopped, the next request fails at the connection and gets no HTTP
        // status at all.
        relay.stop();
        Relay.tick(context);
        assertTrue(Relay.senderOffline(context));
        assertTrue(Relay.liveRecoveryResetPending(context));
        assertEquals("transport-recovery", Relay.liveResetReason(context));
    }
}
