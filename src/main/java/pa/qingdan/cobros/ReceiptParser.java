/*
 * Decides whether a phone notification or email reports money received, and extracts one exact
 * amount in cents. parse maps an app package to a provider through PACKAGES; parseEmail first
 * checks the mail app, rejects forwards and replies, and picks a provider from the subject and
 * first body line. Both lead to parseContent, which strips accents, applies the exclusion
 * patterns, looks for a payer name, requires incoming wording, and accepts only when exactly one
 * distinct amount is found. Result carries the provider, cents, a reason code and an optional
 * payer, and name and phrase turn an accepted result into a spoken sentence. All static state is
 * filled once at class load and only read afterwards.
 */
package pa.qingdan.cobros;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReceiptParser {
    /**
     * Position matters: parseEmail pairs each entry with the name pattern at the same index, so
     * both arrays must keep the same order and length.
     */
    public static final String[] PROVIDERS = {"yappy", "banistmo", "global",
            "general", "bac", "credicorp", "nacional", "caja", "banesco",
    };
    /**
     * Filled by the static block; insertion order is kept so packagesFor lists packages in that
     * order, and several packages may map to one provider.
     */
    private static final Map<String, String> PACKAGES = new LinkedHashMap<>();
    /**
     * Accepts US$, USD, B/ with or without the dot, and a bare $.
     */
    private static final String CURRENCY = "(?:US\\$|USD|B/\\.?|\\$)";
    /**
     * Must start and end with a digit, so in "$12.50." the final dot is not taken into the number;
     * an optional sign is allowed here but parseCents refuses a minus.
     */
    private static final String NUMBER = "[+\\-]?\\d(?:[\\d.,]*\\d)?";
    /**
     * Matched against accent-stripped lowercase text, which is why every word here is written
     * without accents.
     */
    private static final Pattern INCOMING = Pattern.compile(
            "\\b(?:recibiste|has recibido|acabas de recibir|te han enviado|te ha enviado|te envio|te transfirio)\\b"
                    + "|\\b(?:pago|transferencia|deposito|abono|yappy)\\s+(?:(?:ha sido|fue)\\s+)?(?:recibid[oa]|acreditad[oa])\\b"
                    + "|\\b(?:se ha acreditado|se acredito|acreditado a tu cuenta|cr yappy)\\b"
                    + "|\\b(?:abono|deposito)\\s+(?:(?:aplicado|realizado)\\s+)?(?:a|en)\\s+(?:tu|su|la)\\s+cuenta\\b"
                    + "|\\b(?:you received|payment received|transfer received|credited to your account)\\b");
    /**
     * "ha recibido" counts only at the start of a line, so "no ha recibido" inside a sentence is
     * not read as incoming.
     */
    private static final Pattern BANK_INCOMING = Pattern.compile(
            "(?:^|[\r\n])\\s*(?:usted\\s+)?ha recibido\\b"
                    + "|\\b(?:transferencia|pago|deposito|abono) entrante\\b"
                    + "|\\b(?:tu|su) cuenta(?: [0-9*xX.\\-]+)? (?:ha sido|fue) acreditada\\b"
                    + "|\\b(?:se ha abonado|se abono) (?:a|en) (?:tu|su) cuenta\\b"
                    + "|\\b(?:credito|abono|deposito) (?:a|en) (?:(?:tu|su|la) )?cuenta\\b"
                    + "|\\byour account (?:has been|was) credited\\b"
                    + "|\\byou have received\\b");
    /**
     * Any hit excludes the whole message even when incoming wording is also present, covering
     * outgoing, pending, reversed, purchase, code and negated phrasing.
     */
    private static final Pattern REJECT = Pattern.compile(
            "\\b(?:solicitud|solicita|solicito|solicitar|pendiente|pendientes|procesando|programad[oa]|rechazad[oa]|cancelad[oa]|anulad[oa]|fallid[oa]|reversad[oa]|reverso|reversion|devolucion|reembolso|devuelt[oa]|enviaste|has enviado|enviado por ti|pagaste|pago realizado|transferencia enviada"
                    + "|compra|compraste|retiro|retiraste|debito|debitad[oa]|cargo|db|codigo|token|otp|verificacion|promocion|ejemplo|simulacion"
                    + "|pending|scheduled|failed|cancelled|canceled|rejected|refund|reversed|request|you sent|you paid|purchase|withdrawal|debited|verification)\\b"
                    + "|\\b(?:no|nunca)\\s+(?:has\\s+)?(?:recibido|recibiste|recibes)\\b|\\bno se (?:ha )?(?:acreditado|acredito)\\b"
                    + "|\\b(?:en proceso|en tramite|por confirmar|por acreditar|se acreditara|se aplicara|sera acreditado|sera aplicado)\\b"
                    + "|\\b(?:si|cuando) (?:recibes|recibiste|recibas)\\b|\\bno (?:ha recibido|fue acreditada|ha sido acreditada|se ha abonado|se abono)\\b"
                    + "|\\b(?:aun no|todavia no)\\b");
    /**
     * Card statement and card payment wording is excluded because its amounts are owed, not
     * received.
     */
    private static final Pattern CARD_BILL = Pattern.compile(
            "\\b(?:estado de cuenta|pago minimo|saldo deudor|fecha de corte|fecha de pago)\\b"
                    + "|\\bpago\\s+(?:a|de)\\s+(?:(?:tu|su|la)\\s+)?tarjeta\\b");
    /**
     * A non-dollar currency name or symbol anywhere excludes the message, so its amount is never
     * read as dollars.
     */
    private static final Pattern FOREIGN = Pattern.compile(
            "\\b(?:eur|euro|euros|cad|mxn|cop|crc|gtq|usdt|btc)\\b"
                    + "|[\u20ac\u00a3\u00a5]|\u4eba\u6c11\u5e01|\u6b27\u5143|\u6e2f\u5e01|\u6fb3\u5143|\u52a0\u5143");
    /**
     * Group 1 is the number after the currency; the lookbehind stops a match that starts inside a
     * word.
     */
    private static final Pattern PREFIX = Pattern.compile("(?i)(?<![\\w])" + CURRENCY + "\\s*(" + NUMBER + ")");
    /**
     * The lookbehind stops a match from starting after a digit separator, partway through a longer
     * number.
     */
    private static final Pattern SUFFIX = Pattern.compile("(?i)(?<![\\w.,])(" + NUMBER + ")\\s*(?:" + "(?:USD|dolares|dolar|dollars?|balboas?)\\b|\u7f8e\u5143)");
    /**
     * A minus sign (ASCII or Unicode) next to the currency, or an opening parenthesis before it,
     * marks a negative amount and excludes the message.
     */
    private static final Pattern NEGATIVE = Pattern.compile(
            "(?i)[-\u2212]\\s*" + CURRENCY + "|" + CURRENCY + "\\s*[-\u2212]|\\(\\s*" + CURRENCY);
    /**
     * Anchored to the start of the input; leading spaces, exclamation marks and emoji are skipped,
     * group 1 is a lazy payer name of up to 100 characters and group 2 the amount, and "con yappy"
     * must be followed by a space, ! or . or the end.
     */
    private static final Pattern MERCHANT_PAID =
            Pattern.compile("^[\\s\u00a1!\\p{So}\\p{Sk}\\uFE0F\\u200D]*([\\p{L}\\p{M}\\p{N}][\\p{L}\\p{M}\\p{N} .'\u2019&,\\-]{0,99}?)\\s+te\\s+pag[o\u00f3]"
                    + "\\s+" + CURRENCY + "\\s*(" + NUMBER + ")\\s+con\\s+yappy"
                    + "(?=\\s|[!.]|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Used with matches, so the whole text must be just "name te pagó amount" with optional
     * closing punctuation.
     */
    private static final Pattern PAYER_PAID =
            Pattern.compile("^[\\s\u00a1!]*([\\p{L}\\p{M}\\p{N}][\\p{L}\\p{M}\\p{N} .'\u2019&,\\-]{0,99}?)\\s+te\\s+pag[o\u00f3]"
                    + "\\s+" + CURRENCY + "\\s*(" + NUMBER + ")\\s*[!.]?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Same shape as MERCHANT_PAID but for "te envió ... por/con yappy".
     */
    private static final Pattern PERSONAL_SENT =
            Pattern.compile("^[\\s\u00a1!\\p{So}\\p{Sk}\\uFE0F\\u200D]*([\\p{L}\\p{M}\\p{N}][\\p{L}\\p{M}\\p{N} .'\u2019&,\\-]{0,99}?)\\s+te\\s+envi[o\u00f3]"
                    + "\\s+" + CURRENCY + "\\s*(" + NUMBER + ")\\s+(?:por|con)\\s+yappy"
                    + "(?=\\s|[!.]|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    static {
        PACKAGES.put("com.yappy", "yappy");
        PACKAGES.put("com.yappy.comercial", "yappy");
        PACKAGES.put("com.banistmo.transaccional.personas", "banistmo");
        PACKAGES.put("pa.com.globalbank.mobile", "global");
        PACKAGES.put("com.technisys.cyberbank.v2.Global", "global");
        PACKAGES.put("com.globalbanksme.mobile", "global");
        PACKAGES.put("com.bgeneral", "general");
        PACKAGES.put("net.bac.sbe.android", "bac");
        PACKAGES.put("com.bac.bancamovil", "bac");
        PACKAGES.put("com.credicorpbank.credicorp", "credicorp");
        PACKAGES.put("pa.com.banconal.mobile", "nacional");
        PACKAGES.put("pa.com.cajadeahorros.personalapp", "caja");
        PACKAGES.put("com.banesco.banescomovilpa.tcmbpa.android", "banesco");
    }

    /**
     * Compares accent-free lowercase text; because of the lazy name group, "Juan no te pagó"
     * captures "Juan no", which is rejected for ending in "no", while "Nora" passes since \b needs
     * a word boundary after "no".
     */
    private static boolean validPayer(String value) {
        String n = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        return !n.matches("(?s)^(?:no|nunca|si|cuando|quizas|tal vez)\\b.*")
                && !n.matches("(?s).*\\b(?:no|nunca)\\s*$");
    }

    /**
     * Exact comparison against four fixed mail app packages; null or any other package gives
     * false.
     */
    public static boolean isMailPackage(String packageName) {
        return "com.google.android.gm".equals(packageName)
                || "com.microsoft.office.outlook".equals(packageName)
                || "com.samsung.android.email.provider".equals(packageName)
                || "com.android.email".equals(packageName);
    }

    /** Parses one email. Forwarded mail fails closed; mail whose subject or
     *  first line names more than one provider falls back to the generic
     *  receipt provider. Only the subject and first line are searched for
     *  provider context. */
    public static Result parseEmail(String packageName, String subject, String body) {
        // Fails before any text is read, with a null provider.
        if (!isMailPackage(packageName)) return new Result(null, 0, "mail-source");
        subject = subject == null ? "" : subject;
        body = body == null ? "" : body;
        // The length cap applies to subject plus body before any normalization work.
        if (subject.length() + body.length() > 16_000)
            return new Result(null, 0, "format");
        String all = Normalizer.normalize(subject + "\n" + body, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        // Searches every line of subject and body, so a "re:" or "fw:" line anywhere, including
        // replies, rejects the mail.
        if (Pattern.compile("(?:^|[\r\n])\\s*(?:fwd?|rv|re)\\s*:").matcher(all).find())
            return new Result(null, 0, "mail-forward");
        // Only the first body line, cut to 160 characters, is used for provider detection, so bank
        // names later in the body do not count.
        String first = body.split("[\r\n]", 2)[0];
        if (first.length() > 160) first = first.substring(0, 160);
        String normalized = Normalizer.normalize(subject + "\n" + first, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        String found = null;
        // Index i must match PROVIDERS[i].
        String[] names = {"\\byappy\\b", "\\bbanistmo\\b", "\\bglobal bank\\b",
                "\\bbanco general\\b", "\\bbac(?: credomatic)?\\b", "\\bcredicorp(?: bank)?\\b",
                "\\bbanco nacional(?: de panama)?\\b", "\\bcaja de ahorros\\b", "\\bbanesco\\b"};
        // yappy is index 0, so a later bank hit replaces it: yappy plus one bank gives that bank,
        // while two banks give "receipt" (the earlier one of them being a bank).
        for (int i = 0; i < PROVIDERS.length; i++)
            if (Pattern.compile(names[i]).matcher(normalized).find()) {
                if (found != null && !"yappy".equals(found)) {
                    found = "receipt";
                    break;
                }
                found = PROVIDERS[i];
            }
        String provider = found == null ? "receipt" : found;
        // A merchant receipt at the start of the body overrides the detected provider and is
        // parsed as the yappy provider.
        if (MERCHANT_PAID.matcher(body).find())
            return parse("com.yappy", subject, body);
        return parseContent(provider, subject, body);
    }

    /**
     * Returns null for unknown packages, which parse turns into the "source" rejection.
     */
    public static String providerFor(String packageName) {
        return PACKAGES.get(packageName);
    }

    /**
     * Linear scan in insertion order; an unknown provider gives an empty list.
     */
    public static List<String> packagesFor(String provider) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> entry : PACKAGES.entrySet())
            if (entry.getValue().equals(provider)) out.add(entry.getKey());
        return out;
    }

    /**
     * Anything not listed, including null and "general", falls through to the last name.
     */
    public static String name(String provider, boolean chinese) {
        if ("receipt".equals(provider)) return chinese ? "收款" : "Pago";
        if ("yappy".equals(provider)) return "Yappy";
        if ("banistmo".equals(provider)) return "Banistmo";
        if ("global".equals(provider)) return chinese ? "环球银行" : "Global Bank";
        if ("bac".equals(provider)) return "BAC Credomatic";
        if ("credicorp".equals(provider)) return "Credicorp Bank";
        if ("nacional".equals(provider)) return "Banco Nacional de Panamá";
        if ("caja".equals(provider)) return "Caja de Ahorros";
        if ("banesco".equals(provider)) return "Banesco";
        return "Banco General";
    }

    public static Result parse(String packageName, String title, String text) {
        String provider = providerFor(packageName);
        return provider == null ? new Result(null, 0, "source")
                : parseContent(provider, title, text);
    }

    private static Result parseContent(String provider, String title, String text) {
        String raw = (title == null ? "" : title) + "\n"
                + (text == null ? "" : text);
        // Unlike parseEmail's length check, the provider is kept on this rejection.
        if (raw.length() > 16_000) return new Result(provider, 0, "format");
        // NFD plus mark removal turns "recibió" into "recibio", and the no-break space becomes a
        // plain space so the patterns' spaces match.
        String n = Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").replace('\u00a0', ' ')
                .toLowerCase(Locale.ROOT);
        // A business confirming it received the user's payment is outgoing, even though it says
        // "received".
        if (Pattern.compile("\\bhemos recibido (?:tu|su|el) pago\\b|\\bwe (?:have )?received your payment\\b")
                .matcher(n).find()) return new Result(provider, 0, "outgoing-confirmation");
        if (Pattern.compile("\\b(?:si|cuando) (?:tu|su) cuenta\\b|\\b(?:if|when) your account\\b").matcher(n).find())
            return new Result(provider, 0, "conditional");
        // Any of these Chinese phrases excludes the message, checked before the Spanish and
        // English exclusions.
        if (Pattern.compile("未到账|尚未|未收到|没有收到|未能|失败|取消|退回|退款|待到账|处理中|预计|如果"
                + "|验证码|扣款|付款成功|支付成功|支出|提现|请收款|待收款|请求收款|收款请求|待确认")
                .matcher(n).find())
            return new Result(provider, 0, "excluded");
        // A debit card name alone is not a debit.
        String rejectText = n.replaceAll("\\btarjeta de debito\\b", "tarjeta");
        // Exclusions run before any payer or amount work, so one rejecting phrase beats every
        // incoming signal; only REJECT sees the rewritten text.
        if (REJECT.matcher(rejectText).find() || CARD_BILL.matcher(n).find()
                || NEGATIVE.matcher(n).find() || FOREIGN.matcher(n).find())
            return new Result(provider, 0, "excluded");
        // Yappy merchant receipt: "X te pagó US$Y con Yappy".
        String payer = null;
        if ("yappy".equals(provider)) {
            // Matched on the original text, not the normalized copy, so the payer keeps its case
            // and accents.
            Matcher pm = MERCHANT_PAID.matcher(text == null ? "" : text.replace('\u00a0', ' ').trim());
            if (pm.find() && validPayer(pm.group(1))) payer = pm.group(1).trim();
        }
        // Personal transfer: "X te envió US$Y por Yappy". The body is
        // matched first, then the title.
        if (("yappy".equals(provider) || "general".equals(provider)) && payer == null) {
            // A match under "general" moves the result to the yappy provider.
            Matcher pe = PERSONAL_SENT.matcher(text == null ? "" : text.replace('\u00a0', ' ').trim());
            if (pe.find() && validPayer(pe.group(1))) {
                payer = pe.group(1).trim();
                provider = "yappy";
            }
        }
        // Title fallback tries the merchant phrase before the personal one; either moves the
        // provider to yappy.
        if (payer == null && ("yappy".equals(provider) || "general".equals(provider))) {
            String t = title == null ? "" : title.replace('\u00a0', ' ').trim();
            Matcher tp = MERCHANT_PAID.matcher(t), te = PERSONAL_SENT.matcher(t);
            if (tp.find() && validPayer(tp.group(1))) {
                payer = tp.group(1).trim();
                provider = "yappy";
            } else if (te.find() && validPayer(te.group(1))) {
                payer = te.group(1).trim();
                provider = "yappy";
            }
        }
        // Yappy semantic receipt: "<name> te pagó US$Y."
        if (payer == null) {
            // Tried for any provider and leaves the provider unchanged; no-break spaces are not
            // replaced here.
            Matcher py = PAYER_PAID.matcher(text == null ? "" : text.trim());
            if (py.matches() && validPayer(py.group(1))) payer = py.group(1).trim();
        }
        // Chinese success wording, or a Chinese label followed by an amount, counts as evidence of
        // incoming money.
        boolean structuredTitle = Pattern.compile(
                "收款成功|收款到账|收到付款|到账金额|已到账|收款(?:金额)?[\\s:：]*(?:[0-9$]|usd|us\\$|b/)")
                .matcher(n).find();
        // At least one signal is needed: incoming wording, bank credit wording, the structured
        // title, or a found payer.
        if (!INCOMING.matcher(n).find() && !BANK_INCOMING.matcher(n).find()
                && !structuredTitle && payer == null)
            return new Result(provider, 0, "direction");
        // A set, so "Recibiste $5.00 ... total $5.00" counts once and is accepted as 500 cents,
        // while $5.00 and $6.00 give "ambiguous".
        Set<Long> amounts = new LinkedHashSet<>();
        // Both patterns scan the same text; "$5 usd" yields 500 from each and collapses to one
        // entry.
        for (Pattern pattern : new Pattern[]{PREFIX, SUFFIX}) {
            Matcher m = pattern.matcher(n);
            while (m.find()) {
                // Digits after a space following a prefixed amount mean the
                // number is split by spaces and cannot be read safely.
                if (pattern == PREFIX && n.substring(m.end())
                        .matches("(?s)^\\s+\\d.*")) {
                    return new Result(provider, 0, "amount");
                }
                // The 40 characters before the amount are checked for a balance label, so "saldo
                // disponible: $120.00" is skipped instead of counted.
                String before = n.substring(Math.max(0, m.start() - 40), m.start());
                if (Pattern.compile("(?s).*(?:saldo(?: disponible| actual| total)?|(?:available |current )?balance|余额)[\\s:：]*$")
                        .matcher(before).matches()) continue;
                Long amount = parseCents(m.group(1));
                // An unreadable or zero amount rejects the whole message rather than being
                // skipped.
                if (amount == null || amount <= 0) return new Result(provider, 0, "amount");
                amounts.add(amount);
            }
        }
        if (amounts.size() != 1) return new Result(provider, 0,
                amounts.isEmpty() ? "amount" : "ambiguous");
        return new Result(provider, amounts.iterator().next(), "accepted", payer);
    }

    /** Exact decimal cents. Ambiguous grouping fails closed. */
    public static Long parseCents(String raw) {
        // Only digits, dots, commas and a leading plus; any minus gives null.
        if (raw == null || !raw.matches("\\+?\\d[\\d.,]*")) return null;
        String value = raw.replace("+", "");
        // When both separators appear, the later one is the decimal point: "1,234.56" splits into
        // whole "1,234" and cents "56", the grouping is checked, and the result is 123456.
        int decimal = value.lastIndexOf('.'), comma = value.lastIndexOf(',');
        String whole, cents;
        if (decimal >= 0 && comma >= 0) {
            char separator = decimal > comma ? '.' : ',', group = separator == '.' ? ',' : '.';
            int split = Math.max(decimal, comma);
            whole = value.substring(0, split);
            cents = value.substring(split + 1);
            // Cents must be one or two digits and the decimal separator may not appear again in
            // the whole part.
            if (!cents.matches("\\d{1,2}") || whole.indexOf(separator) >= 0
                    || !validGrouping(whole, group)) return null;
            whole = whole.replace(String.valueOf(group), "");
        } else if (decimal >= 0 || comma >= 0) {
            char separator = decimal >= 0 ? '.' : ',';
            int split = Math.max(decimal, comma);
            cents = value.substring(split + 1);
            // A single separator with at most two digits after it and no earlier copy is decimal:
            // "12.50" gives 1250 and "1.5" gives 150.
            if (cents.length() <= 2 && value.indexOf(separator) == split) {
                if (!cents.matches("\\d{1,2}")) return null;
                whole = value.substring(0, split);
            } else if (validGrouping(value, separator)) {
                whole = value.replace(String.valueOf(separator), "");
                cents = "";
            } else return null;
        } else {
            whole = value;
            cents = "";
        }
        // Catches an empty whole part, as in ",50".
        if (!whole.matches("\\d+")) return null;
        try {
            BigDecimal amount = new BigDecimal(whole + (cents.isEmpty() ? "" : "." + cents))
                    .movePointRight(2);
            long result = amount.longValueExact();
            // Zero and amounts above the cap return null; overflow in longValueExact is caught
            // below.
            return result > 0 && result <= 99_999_999_999L ? result : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean validGrouping(String value, char group) {
        // First group is 1 to 3 digits with no leading zero, followed by one or more groups of
        // exactly three, so "012,345" is rejected.
        return value.matches("[1-9]\\d{0,2}(?:" + Pattern.quote(String.valueOf(group)) + "\\d{3})+");
    }

    public static String phrase(String provider, long cents, boolean chinese) {
        // Integer split of cents: 1250 gives "12 dólares con 50 centavos", 101 gives "1 dólar con
        // 1 centavo"; zero cents are left out in both languages.
        long whole = cents / 100, decimals = cents % 100;
        String label = name(provider, chinese);
        if (chinese)
            return label + "，收到" + whole + "美元"
                    + (decimals == 0 ? "" : decimals + "美分") + "。";
        return label + ", recibiste " + whole
                + (whole == 1 ? " dólar" : " dólares")
                + (decimals == 0 ? "" : " con " + decimals
                + (decimals == 1 ? " centavo" : " centavos")) + ".";
    }

    /**
     * Immutable outcome: provider is null only for the "mail-source" and "source" rejections,
     * cents is 0 on every rejection, and only accepted results carry a payer, which may still be
     * null.
     */
    public static final class Result {
        public final String provider;
        public final long cents;
        public final String reason;
        public final String payer;

        Result(String provider, long cents, String reason) {
            this(provider, cents, reason, null);
        }

        Result(String provider, long cents, String reason, String payer) {
            this.provider = provider;
            this.cents = cents;
            this.reason = reason;
            this.payer = payer;
        }

        /**
         * Requires both a positive amount and the "accepted" reason.
         */
        public boolean accepted() {
            return cents > 0 && "accepted".equals(reason);
        }
    }
}
