/*
 * Maps a language code to a display label with both a Chinese and an English name, matching
 * case-insensitively after trimming and grouping the Chinese variants into Traditional and
 * Simplified.
 */
package com.personal.chattranslator.util;

import java.util.Locale;

public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * 根据语言码获取语言的本地化名称
     */
    public static String getLanguageName(String languageCode) {
        if (languageCode == null || languageCode.trim().isEmpty()) {
            // A null or blank code gets the generic Chinese label, not the Simplified or
            // Traditional one.
            return "中文 (Chinese)";
        }

        // Only exact codes match: "en-US" is not stripped and falls through.
        String lang = languageCode.toLowerCase(Locale.ROOT).trim();
        if (lang.equals("zh-tw") || lang.equals("zh-hk") || lang.equals("zh-hant")) {
            return "繁體中文 (Traditional Chinese)";
        }
        if (lang.equals("zh") || lang.equals("zh-cn") || lang.equals("zh-hans")) {
            return "简体中文 (Simplified Chinese)";
        }
        if (lang.equals("en")) return "英语 (English)";
        if (lang.equals("es")) return "西班牙语 (Spanish)";
        if (lang.equals("fr")) return "法语 (French)";
        if (lang.equals("ar")) return "阿拉伯语 (Arabic)";
        if (lang.equals("ru")) return "俄语 (Russian)";
        if (lang.equals("uk")) return "乌克兰语 (Ukrainian)";
        if (lang.equals("kk")) return "哈萨克语 (Kazakh)";
        if (lang.equals("be")) return "白俄罗斯语 (Belarusian)";
        if (lang.equals("bg")) return "保加利亚语 (Bulgarian)";
        if (lang.equals("sr")) return "塞尔维亚语 (Serbian)";
        if (lang.equals("pt")) return "葡萄牙语 (Portuguese)";
        if (lang.equals("de")) return "德语 (German)";
        if (lang.equals("ja")) return "日语 (Japanese)";
        if (lang.equals("ko")) return "韩语 (Korean)";

        // Unknown codes come back as passed in, untrimmed and in their original case.
        return languageCode;
    }
}
