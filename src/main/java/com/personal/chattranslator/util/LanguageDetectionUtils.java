/*
 * Normalizes and compares language codes and guesses a message's language from the Unicode scripts
 * of its characters. detectDistinctiveCyrillicLanguage looks for letters that single out a
 * Cyrillic language. detectScriptLanguage first tries that check, then counts characters per
 * script and picks a language once a script reaches two characters. The uniform variants require
 * every non-blank line to give the same answer. resolveMessageSourceLanguage weighs these guesses
 * against a contact's known language, and extractLanguageCode pulls a code out of free text or a
 * JSON-like reply.
 */
package com.personal.chattranslator.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LanguageDetectionUtils {
    /**
     * Matches a quoted key "language", "lang" or "language_code", then ':' or '=', then an
     * optional quote, and captures 2–5 letters with an optional dash subtag; {"language": "uk-UA"}
     * captures "uk-UA".
     */
    private static final Pattern LANGUAGE_FIELD = Pattern.compile(
            "\\\"(?:language|lang|language_code)\\\"\\s*[:=]\\s*\\\"?([A-Za-z]{2,5}(?:-[A-Za-z]{2,8})?)",
            Pattern.CASE_INSENSITIVE);

    private LanguageDetectionUtils() {
    }

    public static boolean containsLetters(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isLetter(value.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Keeps only the primary subtag, so "ZH-Hant" becomes "zh" and Chinese variants merge;
     * unlisted codes such as "it" give null, and a leading dash as in "-en" is not stripped and is
     * rejected.
     */
    public static String normalizeSupportedLanguage(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        String lang = value.trim().toLowerCase(Locale.ROOT);
        int dash = lang.indexOf('-');
        if (dash > 0) lang = lang.substring(0, dash);
        switch (lang) {
            case "zh":
            case "en":
            case "ja":
            case "ko":
            case "de":
            case "fr":
            case "es":
            case "pt":
            case "ru":
            case "uk":
            case "bg":
            case "be":
            case "kk":
            case "sr":
            case "ar":
                return lang;
            default:
                return null;
        }
    }

    public static String extractLanguageCode(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        Matcher matcher = LANGUAGE_FIELD.matcher(value);
        if (matcher.find()) return normalizeSupportedLanguage(matcher.group(1));
        // The fallback keeps only ASCII letters and dashes: " EN.\n" becomes "EN" and then "en",
        // but "English" stays a whole word and gives null.
        String letters = value.trim().replaceAll("[^A-Za-z-]", "");
        return normalizeSupportedLanguage(letters);
    }

    /**
     * Unlike normalizeSupportedLanguage, this comparison keeps Simplified and Traditional apart:
     * "zh-Hans" equals "zh-CN" and "zh-HK" equals "zh-TW", but "zh-TW" differs from "zh"; two null
     * or blank codes never match.
     */
    public static boolean isSameLanguage(String first, String second) {
        String left = normalizeComparableLanguage(first);
        String right = normalizeComparableLanguage(second);
        return left != null && left.equals(right);
    }

    private static String normalizeComparableLanguage(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        String lang = code.trim().toLowerCase(Locale.ROOT);
        if (lang.equals("zh") || lang.equals("zh-cn") || lang.equals("zh-hans")) return "zh";
        if (lang.equals("zh-tw") || lang.equals("zh-hk") || lang.equals("zh-hant")) return "zh-tw";
        int dash = lang.indexOf('-');
        // Other region tags are dropped, so "pt-BR" and "pt" compare equal.
        return dash > 0 ? lang.substring(0, dash) : lang;
    }

    public static boolean isCyrillicLanguage(String lang) {
        // Expects a bare code: "ru-RU" is not stripped and gives false.
        if (lang == null) return false;
        String normalized = lang.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "ru":
            case "uk":
            case "kk":
            case "be":
            case "bg":
            case "sr":
                return true;
            default:
                return false;
        }
    }

    public static String resolveMessageSourceLanguage(String text, String contactLang) {
        // Letters specific to one Cyrillic language override the contact's language.
        String cyrillic = detectDistinctiveCyrillicLanguage(text);
        if (cyrillic != null) {
            return cyrillic;
        }

        String script = detectObviousScriptLanguage(text);
        // The script guess is dropped for Han text when the contact is Japanese, since Japanese
        // also uses Han characters, and for plain Cyrillic when the contact already has a Cyrillic
        // language, so a "uk" contact's message without distinctive letters stays "uk" instead of
        // "ru".
        if (script != null
                && !("zh".equals(script) && "ja".equalsIgnoreCase(contactLang))
                && !("ru".equals(script) && isCyrillicLanguage(contactLang))) {
            return script;
        }

        // May return null when contactLang is null and no script decided.
        return contactLang;
    }

    public static String detectDistinctiveCyrillicLanguage(String text) {
        if (text == null || text.isEmpty()) return null;
        int cyrillicCount = 0;
        boolean kazakh = false;
        boolean belarusian = false;
        boolean serbian = false;
        boolean ukrainian = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Non-Cyrillic characters are skipped, so mixed Latin and Cyrillic text is judged only
            // by its Cyrillic letters.
            if (Character.UnicodeScript.of(ch) != Character.UnicodeScript.CYRILLIC) {
                continue;
            }
            cyrillicCount++;
            switch (ch) {
                case 'Қ':
                case 'қ':
                case 'Ң':
                case 'ң':
                case 'Һ':
                case 'һ':
                case 'Ә':
                case 'ә':
                case 'Ө':
                case 'ө':
                case 'Ғ':
                case 'ғ':
                case 'Ұ':
                case 'ұ':
                case 'Ү':
                case 'ү':
                    kazakh = true;
                    break;
                case 'Ў':
                case 'ў':
                    belarusian = true;
                    break;
                case 'Ђ':
                case 'ђ':
                case 'Љ':
                case 'љ':
                case 'Њ':
                case 'њ':
                case 'Ћ':
                case 'ћ':
                case 'Џ':
                case 'џ':
                case 'Ј':
                case 'ј':
                    serbian = true;
                    break;
                case 'Ґ':
                case 'ґ':
                case 'Є':
                case 'є':
                case 'Ї':
                case 'ї':
                case 'І':
                case 'і':
                    ukrainian = true;
                    break;
                default:
                    break;
            }
        }
        // Too few Cyrillic letters to decide
        if (cyrillicCount < 2) return null;
        // When several flags are set the order kk, be, sr, uk decides. "Қазақ" sets the Kazakh
        // flag and has 5 Cyrillic letters, so it gives "kk". A lone "ў" has a count of 1 and gives
        // null, and so does plain Russian text.
        if (kazakh) return "kk";
        if (belarusian) return "be";
        if (serbian) return "sr";
        if (ukrainian) return "uk";
        return null;
    }

    public static String detectObviousScriptLanguage(String text) {
        return detectScriptLanguage(text, true);
    }

    /**
     * Calls detectScriptLanguage without the Russian fallback, so a plain Russian line yields null
     * and makes the whole result null.
     */
    public static String detectUniformUnambiguousScriptLanguage(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String detected = null;
        // \R splits on any line break, including \r\n.
        String[] lines = text.split("\\R");
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            String lang = detectScriptLanguage(line, false);
            // Any non-blank line without a decisive script ends the search; "안녕하세요\n감사합니다" gives
            // "ko", while "안녕하세요\nこんにちは" gives ko then ja and returns null.
            if (lang == null) return null;
            if (detected == null) {
                detected = lang;
            } else if (!detected.equals(lang)) {
                return null;
            }
        }
        return detected;
    }

    private static String detectScriptLanguage(String text, boolean allowCyrillicRussian) {
        if (text == null || text.isEmpty()) return null;
        // Distinctive Cyrillic letters are checked first, so kk, be, sr or uk win over the generic
        // counts.
        String distinctive = detectDistinctiveCyrillicLanguage(text);
        if (distinctive != null) return distinctive;
        int cyrillic = 0;
        int arabic = 0;
        int han = 0;
        int kana = 0;
        int hangul = 0;
        for (int i = 0; i < text.length(); i++) {
            // Reads UTF-16 units one by one; each half of a surrogate pair has script UNKNOWN, so
            // characters outside the Basic Multilingual Plane are not counted.
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
            switch (script) {
                case CYRILLIC:
                    cyrillic++;
                    break;
                case ARABIC:
                    arabic++;
                    break;
                case HAN:
                    han++;
                    break;
                case HIRAGANA:
                case KATAKANA:
                    kana++;
                    break;
                case HANGUL:
                    hangul++;
                    break;
                default:
                    break;
            }
        }
        // The order decides mixed text: Hangul comes before kana, and kana before Han, so "東京へ行く",
        // with two kana, gives "ja" even though it has more Han characters; Cyrillic counts only
        // when the caller allows it.
        if (allowCyrillicRussian && cyrillic >= 2) return "ru";
        if (hangul >= 2) return "ko";
        if (kana >= 2) return "ja";
        if (arabic >= 2) return "ar";
        if (han >= 2) return "zh";
        return null;
    }

    /**
     * Same line-by-line agreement as detectUniformUnambiguousScriptLanguage, but each line may
     * also resolve to "ru".
     */
    public static String detectUniformObviousScriptLanguage(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String detected = null;
        String[] lines = text.split("\\R");
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            String lang = detectObviousScriptLanguage(line);
            if (lang == null) return null;
            if (detected == null) {
                detected = lang;
            } else if (!detected.equals(lang)) {
                return null;
            }
        }
        return detected;
    }
}
