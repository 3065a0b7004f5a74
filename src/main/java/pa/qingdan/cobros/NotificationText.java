/*
 * Chooses a single parsed receipt from a notification's title, text, expanded text and text lines,
 * and rejects ambiguous input with a reason. select cleans each field and parses the visible and
 * expanded text through single. single refuses any text in which more than one line parses as a
 * receipt on its own. If both texts parse, they must agree before one is returned; otherwise
 * select falls back to parsing the title alone and then the individual lines. The expired flag
 * switches every parse to the email parser.
 */
package pa.qingdan.cobros;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class NotificationText {
    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }

    private static ReceiptParser.Result parse(String pkg, boolean expired, String app,
                                              String text) {
        return expired ? ReceiptParser.parseEmail(pkg, app, text)
                : ReceiptParser.parse(pkg, app, text);
    }

    /**
     * Payers count as matching when either side lacks one, so a short text without the payer still
     * agrees with a detailed one.
     */
    private static boolean same(ReceiptParser.Result a, ReceiptParser.Result b) {
        return a.cents == b.cents && Objects.equals(a.provider, b.provider)
                && (Objects.equals(a.payer, b.payer)
                || a.payer == null || b.payer == null);
    }

    private static ReceiptParser.Result single(String pkg, boolean expired, String app,
                                               String text) {
        int receipts = 0;
        // Counting per-line matches catches bundled notifications: two lines each holding an
        // amount give 2, and the whole text is rejected instead of being parsed as one receipt.
        for (String line : text.split("[\\r\\n]+")) {
            if (!line.trim().isEmpty()
                    && parse(pkg, expired, app, line.trim()).accepted()) receipts++;
        }
        if (receipts > 1) {
            return new ReceiptParser.Result(null, 0, "multiple-receipts");
        }
        return parse(pkg, expired, app, text);
    }

    private static String join(List<String> lines) {
        StringBuilder b = new StringBuilder();
        for (String line : lines) {
            if (b.length() > 0) b.append(' ');
            b.append(line);
        }
        return b.toString();
    }

    public static ReceiptParser.Result select(String pkg, boolean expired, String app,
                                              String text, String big,
                                              final String[] lines) {
        app = clean(app);
        text = clean(text);
        big = clean(big);
        ReceiptParser.Result visible = single(pkg, expired, app, text);
        ReceiptParser.Result detail = single(pkg, expired, app, big);
        if (visible.accepted() && detail.accepted()) {
            if (!same(visible, detail)) {
                return new ReceiptParser.Result(null, 0, "conflicting-text");
            }
            // When both agree, the one that names a payer is preferred.
            return detail.payer != null ? detail : visible;
        }
        if (visible.accepted()) return visible;
        if (detail.accepted()) return detail;
        if (text.isEmpty() && big.isEmpty()) {
            // With no body at all, the title is parsed as the text and the app argument is left
            // empty.
            ReceiptParser.Result provider = single(pkg, expired, "", app);
            if (provider.accepted()) return provider;
        }
        if (lines != null) {
            List<String> cleaned = new ArrayList<>();
            for (String line : lines) if (!clean(line).isEmpty()) cleaned.add(clean(line));
            if (cleaned.size() == 1) return single(pkg, expired, app, cleaned.get(0));
            if (cleaned.size() > 1) {
                // If any single line parses on its own, several receipts may be bundled, so the
                // result is rejected. Only when no line parses alone is the joined text tried,
                // e.g. an amount on one line and the sender on the next.
                int accepted = 0;
                for (String line : cleaned) {
                    if (parse(pkg, expired, app, line).accepted()) accepted++;
                }
                if (accepted == 0) {
                    ReceiptParser.Result whole = single(pkg, expired, app, join(cleaned));
                    if (whole.accepted()) return whole;
                }
                return new ReceiptParser.Result(null, 0, "multiple-lines-need-details");
            }
        }
        // When nothing was accepted, the expanded-text rejection is returned if that text exists,
        // otherwise the visible one, so its reason is kept.
        return !big.isEmpty() ? detail : visible;
    }
}
