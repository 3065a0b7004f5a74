/*
 * Calls the app's static rule methods with fixed inputs and compares exact results, with no
 * Android runtime or relay server. Only the voice test builds an object, the fake engine returned
 * by engine(), which select reads voices from and loads them into.
 */
package pa.qingdan.voicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The pure rules that speech, relay recovery and membership rest on. */
public class RulesTest {
    @Test
    public void recoveryStateAndPollRoute() {
        assertEquals(1, RelayRecoveryPolicy.nextSerial(0));
        // nextSerial adds one, so 0 gives 1 and 7 gives 8; sameSerial is plain equality.
        assertEquals(8, RelayRecoveryPolicy.nextSerial(7));
        assertTrue(RelayRecoveryPolicy.sameSerial(5, 5));
        assertFalse(RelayRecoveryPolicy.sameSerial(5, 6));
        // Version 3 reads its flags; older state reads its values.
        assertFalse(RelayRecoveryPolicy.bindingPending(true, 3, false, 100));
        assertTrue(RelayRecoveryPolicy.bindingPending(true, 2, false, 0));
        assertFalse(RelayRecoveryPolicy.bindingPending(false, 3, true, 100));
        // With version 1 the last value decides: 0 gives false and 1 gives true. With version 3
        // the flag alone makes it true, even with both values at -1.
        assertTrue(RelayRecoveryPolicy.recoveryPending(true, 3, true, -1, -1));
        assertFalse(RelayRecoveryPolicy.recoveryPending(true, 1, false, -1, 0));
        assertTrue(RelayRecoveryPolicy.recoveryPending(true, 1, false, -1, 1));
        // The binding-accepted prefix, joined by "+", is added only when the first argument is
        // true.
        assertEquals("binding-accepted+receiver-resumed", RelayRecoveryPolicy.combinedReason(true, "receiver-resumed"));
        assertEquals("receiver-resumed", RelayRecoveryPolicy.combinedReason(false, "receiver-resumed"));
        assertTrue(RelayRecoveryPolicy.needsRecovery(true, false));
        assertFalse(RelayRecoveryPolicy.needsRecovery(true, true));
        assertFalse(RelayRecoveryPolicy.needsRecovery(false, false));
        // Without the two reset flags the route is the bare realtime poll, even when the serials
        // differ. With them it adds floor and since from the last two arguments. The server's next
        // checks floor against a receipt's arrival time and since against its own time when it
        // decides whether to announce.
        assertEquals("/v1/receipts/next?realtime=1", RelayRecoveryPolicy.route(true, false, false, 5, 6));
        assertEquals("/v1/receipts/next?realtime=1&floor=0&since=400000",
                RelayRecoveryPolicy.route(true, true, true, 0, 400_000));
    }

    @Test
    public void spokenPhraseFollowsTheAnnouncementLanguage() {
        // 1250 cents reads as 12 dollars and 50 cents. The payer sentence is added only for a
        // payer that is not blank, as the zh-CN case with a single space shows.
        assertEquals("Yappy, recibiste 12 dólares con 50 centavos. De Ana.", SpeechRules.phrase("yappy", 1250, "es-PA", "Ana"));
        assertEquals("Yappy，收到12美元50美分。付款人：Ana。", SpeechRules.phrase("yappy", 1250, "yue-HK", "Ana"));
        assertEquals("Yappy，收到1美元。", SpeechRules.phrase("yappy", 100, "zh-CN", " "));
        // 101 cents takes the singular words for dollar and cent. The generic key "receipt" gives
        // a generic name ("Payment").
        assertEquals("Banco General, you received 1 dollar and 1 cent.", SpeechRules.phrase("general", 101, "en-US"));
        assertEquals("Payment, you received 12 dollars and 50 cents.", SpeechRules.phrase("receipt", 1250, "en-US"));
        // gain turns a percentage into a fraction and clamps it to 0..1: 85 gives 0.85, 250 gives
        // 1 and -3 gives 0.
        assertEquals(0.85f, SpeechRules.gain(85), 0.0001f);
        assertEquals(1f, SpeechRules.gain(250), 0f);
        assertEquals(0f, SpeechRules.gain(-3), 0f);
    }

    @Test
    public void voiceSelectionPrefersRegionThenLocalThenQuality() {
        VoiceSelector.Choice spain = new VoiceSelector.Choice("es-es", new Locale("es", "ES"), false, false, 500);
        VoiceSelector.Choice panamaOnline = new VoiceSelector.Choice("es-pa-net", new Locale("es", "PA"), true, false, 500);
        VoiceSelector.Choice panama = new VoiceSelector.Choice("es-pa", new Locale("es", "PA"), false, false, 300);
        VoiceSelector.Choice missing = new VoiceSelector.Choice("es-pa-x", new Locale("es", "PA"), false, true, 500);
        VoiceSelector.Choice mandarin = new VoiceSelector.Choice("zh-cn", new Locale("zh", "CN"), false, false, 500);
        VoiceSelector.Choice hongKong = new VoiceSelector.Choice("zh-hk", new Locale("zh", "HK"), false, false, 300);
        List<VoiceSelector.Choice> all = Arrays.asList(spain, panamaOnline, panama, missing, mandarin, hongKong);
        // For es-PA the Panama voice with quality 300 beats the Spain voice with quality 500 and
        // both Panama voices that carry a true flag.
        assertEquals("es-pa", VoiceSelector.select(engine(all), "es-PA").name);
        assertEquals("zh-hk", VoiceSelector.select(engine(all), "yue-HK").name);
        // yue-HK has no exact voice, so the Hong Kong voice is chosen. With only the mainland and
        // fourth-flag voices left, select returns null.
        assertNull(VoiceSelector.select(engine(Arrays.asList(mandarin, missing)), "yue-HK"));
        assertTrue(SpeechRules.voiceScore(new Locale("yue"), false, false, 0, "yue-HK") >= 0);
        // -1 is the score for a voice whose language does not fit, here English against es-PA.
        assertEquals(-1, SpeechRules.voiceScore(new Locale("en", "US"), false, false, 500, "es-PA"));
    }

    /** An engine whose voices load by name and that has no locale fallback. */
    static VoiceSelector.Engine engine(List<VoiceSelector.Choice> voices) {
        // loadVoice keeps the last voice whose name matches. available and loadLanguage answer -2
        // for every locale, so select cannot fall back to a locale.
        return new VoiceSelector.Engine() {
            VoiceSelector.Choice current;

            public List<VoiceSelector.Choice> voices() { return voices; }
            public boolean loadVoice(String name) {
                for (VoiceSelector.Choice c : voices) if (c.name.equals(name)) current = c;
                return current != null;
            }
            public int available(Locale locale) { return -2; }
            public int loadLanguage(Locale locale) { return -2; }
            public VoiceSelector.Choice current() { return current; }
        };
    }

    @Test
    public void membershipNeedsAnActiveUnexpiredAccount() {
        // A permanent account ignores expiry; any other type needs expires strictly after now, so
        // 1000 against 1000 fails, as in the server's paid().
        assertTrue(MembershipPolicy.allows(true, true, "permanent", 0, 1000));
        assertTrue(MembershipPolicy.allows(true, true, "month", 1001, 1000));
        assertFalse(MembershipPolicy.allows(true, true, "month", 1000, 1000));
        assertFalse(MembershipPolicy.allows(false, true, "permanent", 0, 1000));
        assertFalse(MembershipPolicy.allows(true, false, "permanent", 0, 1000));
        // The expected values follow these sums: 1,005,000 is 1,000,000 + 5,200 − 200 from the
        // second and fourth arguments. With the flag false, 1,000,700 is 1,000,000 + 1,700 − 1,000
        // from the first and fifth. With a zero base, the first argument, 77, comes back.
        assertEquals(1_005_000, MembershipPolicy.now(50, 5_200, 1_000_000, 200, 0, true));
        assertEquals(1_000_000 + 700, MembershipPolicy.now(1_700, 100, 1_000_000, 200, 1_000, false));
        assertEquals(77, MembershipPolicy.now(77, 0, 0, 0, 0, true));
    }
}
