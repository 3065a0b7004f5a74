/*
 * Base of the app's Robolectric tests: every test starts from the app's static state as a fresh
 * process has it, and helpers set what a test needs that only the host or the relay would set,
 * such as an active membership in the cached account.
 */
package pa.qingdan.voicetest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Context context;

    @Before
    public void freshProcess() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Speech.class, "instance", null);
        ReflectionHelpers.setStaticField(ReceiptBook.class, "instance", null);
        ReflectionHelpers.setStaticField(EmbeddedVoice.class, "engine", null);
        ReflectionHelpers.setStaticField(MembershipSync.class, "running", false);
        ReflectionHelpers.setStaticField(MembershipSync.class, "identity", "");
        ReflectionHelpers.setStaticField(MembershipSync.class, "revision", "");
        Relay.stop();
        Relay.busy = Relay.sessionBlocked = Relay.sendOffline = false;
        Relay.retryAt = Relay.networkRetryAt = Relay.historyAt = Relay.membershipAt = 0;
        Relay.outboxInitialized = false;
        Relay.clearLivePollState();
        ReceiptListener.connected = false;
        MonitorService.running = false;
    }

    @After
    public void endProcess() {
        MembershipSync.foreground(context, false);
        Relay.stop();
    }

    /** Signs a cached account in with an active membership, as a paid relay account would. */
    void member(String user) throws Exception {
        Speech.prefs(context).edit().putString("relay_user", user).putString("relay_token", "token-" + user).commit();
        Speech.prefs(context).edit().putString(Relay.profile(context) + "_me", new JSONObject()
                .put("username", user)
                .put("membership", new JSONObject().put("type", "permanent").put("active", true))
                .toString()).commit();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
