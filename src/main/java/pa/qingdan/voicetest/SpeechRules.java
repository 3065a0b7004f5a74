/*
 * Rules for what is spoken and by which voice. phrase builds the announcement in the
 * announcement language: Spanish for es-PA, Chinese for zh-CN and yue-HK (both through
 * ReceiptParser.phrase), English for en-US (a generic receipt is a "Payment" there), with the
 * payer's name added when there is one. gain turns the voice_gain percentage into a player
 * volume. voiceScore rates an engine voice for a requested tag: negative when it can't speak it,
 * otherwise higher for the exact region, then for a local voice, then for a better quality.
 */
package pa.qingdan.voicetest;

import java.util.Locale;

import pa.qingdan.cobros.ReceiptParser;

final class SpeechRules {
    static String phrase(String provider, long cents, String language) {
        return phrase(provider, cents, language, null);
    }

    static String phrase(String provider, long cents, String language, String payer) {
        boolean named = payer != null && !payer.trim().isEmpty();
        String who = named ? payer.trim() : "";
        if ("zh-CN".equals(language) || "yue-HK".equals(language))
            return ReceiptParser.phrase(provider, cents, true) + (named ? "付款人：" + who + "。" : "");
        if ("en-US".equals(language)) {
            long whole = cents / 100, decimals = cents % 100;
            return ("receipt".equals(provider) ? "Payment" : ReceiptParser.name(provider, false)) + ", you received " + whole
                    + (whole == 1 ? " dollar" : " dollars")
                    + (decimals == 0 ? "" : " and " + decimals + (decimals == 1 ? " cent" : " cents"))
                    + "." + (named ? " From " + who + "." : "");
        }
        return ReceiptParser.phrase(provider, cents, false) + (named ? " De " + who + "." : "");
    }

    static float gain(int percent) {
        return Math.max(0, Math.min(100, percent)) / 100f;
    }

    static int voiceScore(Locale locale, boolean network, boolean missing, int quality,
                          String requested) {
        if (locale == null || missing || requested == null) return -1;
        Locale wanted = Locale.forLanguageTag(requested);
        String language = locale.getLanguage(), country = locale.getCountry();
        boolean speaks = "yue-HK".equals(requested)
                ? "yue".equals(language) || ("zh".equals(language) && "HK".equalsIgnoreCase(country))
                : wanted.getLanguage().equals(language);
        if (!speaks) return -1;
        return (wanted.getCountry().equalsIgnoreCase(country) ? 2000 : 0)
                + (network ? 0 : 1000) + Math.max(0, Math.min(quality, 999));
    }
}
