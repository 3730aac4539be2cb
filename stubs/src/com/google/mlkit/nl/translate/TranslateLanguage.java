/** Stand-in for ML Kit's on-device translation languages (Google's repository is not reachable here). */
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class TranslateLanguage {
    // ML Kit's on-device languages; Kazakh and Serbian are not among them.
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es",
            "et", "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is",
            "it", "ja", "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl",
            "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk",
            "ur", "vi", "zh"));

    private TranslateLanguage() {
    }

    /** The language's code when on-device translation knows it, else null. */
    public static String fromLanguageTag(String languageTag) {
        if (languageTag == null) return null;
        String code = Locale.forLanguageTag(languageTag).getLanguage();
        return LANGUAGES.contains(code) ? code : null;
    }
}
