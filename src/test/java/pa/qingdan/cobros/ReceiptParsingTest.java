/*
 * Checks how notification text becomes a receipt, without Android: which notifications count as
 * one incoming payment, how amount text becomes exact cents, how the spoken phrase reads, and how
 * event keys and times are chosen. The select helper feeds NotificationText.select the mail flag
 * that ReceiptParser.isMailPackage derives from the package, so each case takes the same route a
 * posted notification would. Accepted results carry provider, cents and payer. Rejected ones carry
 * a reason string that each case names exactly.
 */
package pa.qingdan.cobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReceiptParsingTest {
    /**
     * An empty list of extra lines is passed on as null, so a case with no lines reaches select as
     * a notification without text lines, not as an empty array.
     */
    static ReceiptParser.Result select(String pkg, String title, String text, String big, String... lines) {
        return NotificationText.select(pkg, ReceiptParser.isMailPackage(pkg), title, text, big,
                lines.length == 0 ? null : lines);
    }

    @Test
    public void acceptsIncomingMoneyWithOneAmount() {
        ReceiptParser.Result personal = select("com.yappy", "Yappy", "Ana Pérez te envió US$12.50 por Yappy", null);
        assertEquals("yappy", personal.provider);
        assertEquals(1250, personal.cents);
        assertEquals("Ana Pérez", personal.payer);
        ReceiptParser.Result merchant = select("com.yappy.comercial", "", "Tienda Luz te pagó B/.7.25 con Yappy", "");
        assertEquals("Tienda Luz", merchant.payer);
        assertEquals(725, merchant.cents);
        // The balance amount after the received amount does not make this text ambiguous: only the
        // received 1,234.56 becomes cents.
        ReceiptParser.Result bank = select("com.bgeneral", "Banco General",
                "Has recibido una transferencia de $1,234.56. Saldo disponible: $9,000.00", null);
        assertEquals("general", bank.provider);
        assertEquals(123456, bank.cents);
        // For a mail package the provider comes from the bank named in the subject, not from the
        // package.
        ReceiptParser.Result mail = select("com.google.android.gm", "Banistmo: transferencia recibida",
                "Recibiste USD 20.00 en tu cuenta", null);
        assertEquals("banistmo", mail.provider);
        assertEquals(2000, mail.cents);
        // The visible text without a payer agrees with the expanded one that names it.
        ReceiptParser.Result both = select("com.yappy", "Yappy", "Recibiste US$5.00",
                "Luis te envió US$5.00 por Yappy");
        assertEquals("Luis", both.payer);
        // The incoming wording and the amount sit on separate text lines, and together they still
        // give one receipt of 3000 cents.
        ReceiptParser.Result split = select("com.bgeneral", "Banco General", "", "",
                "Has recibido una transferencia", "por $30.00");
        assertEquals(3000, split.cents);
    }

    @Test
    public void rejectsWhatIsNotOneIncomingPayment() {
        // An outgoing payment is excluded even though it has a single dollar amount.
        assertEquals("excluded", select("com.yappy", "Yappy", "Enviaste US$12.50 a Ana", null).reason);
        // An amount in another currency is excluded rather than read as dollars.
        assertEquals("excluded", select("com.bgeneral", "", "Has recibido 10.00 euros", null).reason);
        assertEquals("ambiguous", select("com.bgeneral", "", "Has recibido $5.00 y $6.00", null).reason);
        // A dollar amount with no incoming wording fails on direction.
        assertEquals("direction", select("com.bgeneral", "", "Tu saldo es $5.00", null).reason);
        // The same incoming text from a package with no known provider fails on source.
        assertEquals("source", select("com.example", "", "Has recibido $5.00", null).reason);
        assertEquals("multiple-receipts", select("com.yappy", "",
                "Ana te envió US$1.00 por Yappy\nLuis te envió US$2.00 por Yappy", null).reason);
        assertEquals("conflicting-text", select("com.yappy", "", "Recibiste US$5.00",
                "Recibiste US$6.00").reason);
        assertEquals("multiple-lines-need-details", select("com.yappy", "", "", "",
                "Recibiste US$5.00", "Recibiste US$6.00").reason);
        assertEquals("mail-forward", select("com.google.android.gm", "Fwd: Yappy",
                "Recibiste US$5.00", null).reason);
        assertEquals("mail-source", ReceiptParser.parseEmail("com.yappy", "", "Recibiste US$5.00").reason);
        // Negated wording is not accepted; the reason is not pinned here.
        assertFalse(select("com.yappy", "", "Juan no te pagó US$5.00", null).accepted());
    }

    @Test
    public void parsesExactCentsAndRefusesAmbiguousGrouping() {
        // Comma thousands with a dot decimal and dot thousands with a comma decimal both give
        // 123456.
        assertEquals(Long.valueOf(123456), ReceiptParser.parseCents("1,234.56"));
        assertEquals(Long.valueOf(123456), ReceiptParser.parseCents("1.234,56"));
        assertEquals(Long.valueOf(1250), ReceiptParser.parseCents("12,50"));
        // A single decimal digit is scaled to cents: 1.5 gives 150.
        assertEquals(Long.valueOf(150), ReceiptParser.parseCents("1.5"));
        // Three digits after a lone dot are read as a thousands group, so 1.234 gives 123400
        // cents, not 123.
        assertEquals(Long.valueOf(123400), ReceiptParser.parseCents("1.234"));
        // Uneven groups, a leading-zero group, a sign, zero, two decimal points and a value this
        // large all give null rather than a guess.
        assertNull(ReceiptParser.parseCents("1,23,4"));
        assertNull(ReceiptParser.parseCents("012,345"));
        assertNull(ReceiptParser.parseCents("-5"));
        assertNull(ReceiptParser.parseCents("0.00"));
        assertNull(ReceiptParser.parseCents("1,234.5.6"));
        assertNull(ReceiptParser.parseCents("1000000000"));
        // One dollar and one cent use singular words; the last argument switches from the Spanish
        // phrase to the Chinese one.
        assertEquals("Yappy, recibiste 1 dólar con 1 centavo.", ReceiptParser.phrase("yappy", 101, false));
        assertEquals("环球银行，收到12美元50美分。", ReceiptParser.phrase("global", 1250, true));
    }

    @Test
    public void eventKeyAndTimeFollowTheDeferredRule() {
        // With the deferred flag, a later time 3000 ms after the post time gives the legacy key,
        // while one 6000 ms after does not; the time checks below take the later time in the first
        // case and keep the post time in the second.
        assertEquals(ReceiptEvent.legacyKey("app", 1000, 4000, 1), ReceiptEvent.key("app", 1000, 4000, true, 1));
        assertNotEquals(ReceiptEvent.legacyKey("app", 1000, 7000, 1), ReceiptEvent.key("app", 1000, 7000, true, 1));
        // Without the deferred flag the third argument does not change the key, but the last
        // argument does.
        assertEquals(ReceiptEvent.key("app", 1000, 0, false, 1), ReceiptEvent.key("app", 1000, 9000, false, 1));
        assertNotEquals(ReceiptEvent.key("app", 1000, 0, false, 1), ReceiptEvent.key("app", 1000, 0, false, 2));
        assertEquals(64, ReceiptEvent.key("app", 1, 0, false, 0).length());
        assertEquals(4000, ReceiptEvent.time(1000, 4000, true));
        assertEquals(1000, ReceiptEvent.time(1000, 7000, true));
        assertEquals(1000, ReceiptEvent.time(1000, 4000, false));
        // The first call is not historical; each following call changes one thing from it and
        // becomes historical: the last flag set, the third argument lowered to 500,000, or the
        // first argument raised to 1,300,000.
        assertFalse(ReceiptEvent.historical(700_000, 600_000, 600_000, 600_000, false));
        assertTrue(ReceiptEvent.historical(700_000, 600_000, 600_000, 600_000, true));
        assertTrue(ReceiptEvent.historical(700_000, 600_000, 500_000, 600_000, false));
        assertTrue(ReceiptEvent.historical(1_300_000, 600_000, 600_000, 600_000, false));
    }
}
