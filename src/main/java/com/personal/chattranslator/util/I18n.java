/*
 * Holds the app-wide UI language and a cache of key-to-text maps per language, loaded from JSON
 * files in the app assets. init and setAppLanguage both normalize the language and load zh-CN, en
 * and the chosen language; setAppLanguage also saves the choice to preferences. get looks a key up
 * in the current language, then English, then Simplified Chinese, and finally returns the key
 * itself. format passes the looked-up text through String.format.
 */
package com.personal.chattranslator.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class I18n {
    public static final String LANG_ZH_CN = "zh-CN";
    public static final String LANG_ZH_TW = "zh-TW";
    public static final String LANG_EN = "en";
    public static final String LANG_ES = "es";
    public static final String LANG_PT = "pt";
    public static final String LANG_RU = "ru";
    public static final String LANG_FR = "fr";
    public static final String LANG_AR = "ar";
    public static final String LANG_JA = "ja";
    public static final String LANG_KO = "ko";
    public static final String LANG_DE = "de";

    /**
     * normalizeUiLanguage returns the entry from this array that matches case-insensitively, so
     * "zh-cn" comes back as "zh-CN".
     */
    public static final String[] SUPPORTED_UI_LANGUAGES = new String[] {
            LANG_ZH_CN, LANG_ZH_TW, LANG_EN, LANG_ES, LANG_PT, LANG_RU,
            LANG_FR, LANG_AR, LANG_JA, LANG_KO, LANG_DE
    };

    private static final String TAG = "I18n";
    /**
     * Starts as zh-CN until init or setAppLanguage runs; both writers pass through
     * normalizeUiLanguage, so it always holds an entry of SUPPORTED_UI_LANGUAGES.
     */
    private static String currentLang = LANG_ZH_CN;
    /**
     * A language counts as loaded once it has an entry here; a failed read or parse adds no entry,
     * so a later ensureLoaded tries again.
     */
    private static final Map<String, Map<String, String>> STRINGS = new ConcurrentHashMap<>();

    private I18n() {
    }

    public static void init(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        currentLang = normalizeUiLanguage(prefs.getString("app_ui_language", LANG_ZH_CN));
        // zh-CN and en are loaded as well because get falls back to them when the current language
        // lacks a key.
        ensureLoaded(context, LANG_ZH_CN);
        ensureLoaded(context, LANG_EN);
        ensureLoaded(context, currentLang);
    }

    public static String normalizeUiLanguage(String lang) {
        // Example: " ZH-tw " is trimmed to "ZH-tw", which matches "zh-TW" and returns that
        // spelling; "fr-CA" matches nothing and gives zh-CN.
        if (lang == null || lang.trim().isEmpty()) return LANG_ZH_CN;
        String trimmed = lang.trim();
        for (String supported : SUPPORTED_UI_LANGUAGES) {
            if (supported.equalsIgnoreCase(trimmed)) return supported;
        }
        return LANG_ZH_CN;
    }

    public static boolean isRtlLanguage(String lang) {
        // Arabic is the only right-to-left language here; a null code gives false.
        return LANG_AR.equalsIgnoreCase(lang);
    }

    public static boolean isCurrentRtl() {
        return isRtlLanguage(currentLang);
    }

    public static String getAppLanguage() {
        return currentLang;
    }

    public static void setAppLanguage(Context context, String lang) {
        // The language changes even when context is null, but then nothing is loaded or saved, and
        // get uses whatever maps are already cached.
        currentLang = normalizeUiLanguage(lang);
        if (context != null) {
            ensureLoaded(context, LANG_ZH_CN);
            ensureLoaded(context, LANG_EN);
            ensureLoaded(context, currentLang);
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putString("app_ui_language", currentLang)
                    .apply();
        }
    }

    private static void ensureLoaded(Context context, String langCode) {
        // Skips languages already cached, so each asset is read successfully at most once.
        if (context == null || langCode == null || STRINGS.containsKey(langCode)) return;
        // Example: "ja" reads "i18n/ja.json" from the assets.
        String name = "i18n/" + langCode + ".json";
        try (InputStream is = context.getAssets().open(name);
                ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) baos.write(buffer, 0, read);
            loadFromJson(langCode, baos.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            Log.e(TAG, "Failed to load i18n asset: " + name, e);
        }
    }

    public static void loadFromJson(String langCode, String json) {
        // Null or empty input is ignored, so an earlier map for that language stays in place.
        if (langCode == null || json == null || json.isEmpty()) return;
        try {
            JSONObject obj = new JSONObject(json);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, obj.optString(key, ""));
            }
            // The finished map replaces any earlier one in a single put, so readers never see a
            // half-filled map.
            STRINGS.put(langCode, map);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse i18n JSON for " + langCode, e);
        }
    }

    public static String get(String key) {
        Map<String, String> current = STRINGS.get(currentLang);
        // Example: current "ja" lacks "btn_ok" but en has it, so the English text is returned; if
        // no map has it, the key itself is shown.
        if (current != null && current.containsKey(key)) return current.get(key);

        Map<String, String> en = STRINGS.get(LANG_EN);
        if (en != null && en.containsKey(key)) return en.get(key);

        Map<String, String> zh = STRINGS.get(LANG_ZH_CN);
        if (zh != null && zh.containsKey(key)) return zh.get(key);
        return key;
    }

    public static String format(String key, Object... args) {
        try {
            // If the text and the args don't fit, for example "%d" with a String, String.format
            // throws and the unformatted text is returned.
            return String.format(get(key), args);
        } catch (Exception e) {
            return get(key);
        }
    }
}
