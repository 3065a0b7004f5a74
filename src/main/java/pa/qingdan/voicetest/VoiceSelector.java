/*
 * Picks a speech voice for a requested language tag and returns the engine's resulting active
 * voice. It takes the engine's catalog entries that SpeechRules.voiceScore rates non-negative,
 * tries them best first, and accepts a load only if the active voice still scores non-negative. If
 * no entry works, it loads by locale, trying yue-HK, then yue, then zh-HK. It returns null when
 * every attempt fails. Engine exceptions are swallowed at each step, so a failure just moves on to
 * the next candidate.
 */
package pa.qingdan.voicetest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class VoiceSelector {
    interface Engine {
        List<Choice> voices();
        boolean loadVoice(String name);
        int available(Locale locale);
        int loadLanguage(Locale locale);
        Choice current();
    }

    static final class Choice {
        final String name;
        final Locale locale;
        final boolean network;
        final boolean missing;
        final int quality;

        Choice(String name, Locale locale, boolean network, boolean missing, int quality) {
            this.name = name;
            this.locale = locale;
            this.network = network;
            this.missing = missing;
            this.quality = quality;
        }
    }

    static Choice select(Engine engine, String requested) {
        List<Choice> catalog = new ArrayList<>();
        try {
            List<Choice> voices = engine.voices();
            if (voices != null) {
                for (Choice c : voices) {
                    // Null entries and negative scores are dropped; if voices() throws, the
                    // catalog stays empty and only locale loading runs.
                    if (c != null && score(c, requested) >= 0) catalog.add(c);
                }
            }
        } catch (RuntimeException ignored) {
        }
        Collections.sort(catalog, (a, b) -> {
            // Orders by descending score, so scores 3 and 5 put the 5 first; equal scores fall
            // back to name order, so the order is deterministic.
            int cmp = Integer.compare(score(b, requested), score(a, requested));
            return cmp == 0 ? a.name.compareTo(b.name) : cmp;
        });
        for (Choice c : catalog) {
            try {
                if (engine.loadVoice(c.name)) {
                    Choice active = engine.current();
                    // A null current() still succeeds and returns the catalog entry itself.
                    if (active == null || score(active, requested) >= 0)
                        return active != null ? active : c;
                }
            } catch (RuntimeException ignored) {}
        }
        // Fall back to Locale loading only when no viable catalog entry could
        // be loaded.
        String[] candidates = "yue-HK".equals(requested)
            ? new String[] {"yue-HK", "yue", "zh-HK"}
            : new String[] {requested};
        for (String tag : candidates) {
            try {
                Locale locale = Locale.forLanguageTag(tag);
                // zh-HK must be available with its country; other tags only need the language.
                int minimum = "zh-HK".equals(tag) ? 1 : 0;
                // A minimum of 0 accepts any non-negative status from available and loadLanguage.
                if (engine.available(locale) >= minimum && engine.loadLanguage(locale) >= minimum) {
                    Choice active = engine.current();
                    if (active != null && score(active, requested) >= 0) return active;
                }
            } catch (RuntimeException ignored) {}
        }
        // Reached after all catalog entries and locale tags have failed.
        return null;
    }

    private static int score(Choice c, String requested) {
        return SpeechRules.voiceScore(c.locale, c.network, c.missing, c.quality, requested);
    }
}
