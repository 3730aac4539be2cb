/*
 * Checks I18n's language choice and string lookup under Robolectric. The saved UI language is read
 * from app_settings at init, and codes are normalised or replaced by zh-CN. Missing keys fall back
 * through English and Simplified Chinese to the key itself.
 */
package com.personal.chattranslator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.personal.chattranslator.TestSupport;
import com.personal.chattranslator.manager.LicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class I18nTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initTakesTheSavedUiLanguageAndGivesItsPackedStrings() {
        TestSupport.resetSingletons();
        // The saved value is padded and upper-case. init is expected to trim and lower-case it to
        // "ar", which also makes the UI right-to-left.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("app_ui_language", " AR ").commit();
        I18n.init(context);
        assertEquals("ar", I18n.getAppLanguage());
        assertTrue(I18n.isCurrentRtl());
        // The licence status text is expected in Arabic too, following the chosen language.
        assertEquals("غير مفعّل", LicenseManager.getInstance(context).getRemainingFormatted());
        assertEquals("الإصدار الجديد 1.4.0 متاح. نزّله من الموقع.", I18n.format("update_toast_notify", "1.4.0"));

        // "zh-tw" is expected to come back as "zh-TW".
        I18n.setAppLanguage(context, "zh-tw");
        assertEquals("zh-TW", I18n.getAppLanguage());
        assertFalse(I18n.isCurrentRtl());
        // An unknown code gives zh-CN rather than keeping the previous language.
        I18n.setAppLanguage(context, "xx");
        assertEquals("zh-CN", I18n.getAppLanguage());
    }

    @Test
    public void fallsBackToEnglishThenChineseThenTheKey() throws Exception {
        I18n.setAppLanguage(context, "ko");
        // These loads overwrite the ko and zh-CN tables in shared I18n state. The finally block
        // reloads both from the app's assets so later tests see the bundled strings.
        I18n.loadFromJson("ko", "{\"status_unactivated\": \"%d 안됨\"}");
        I18n.loadFromJson("zh-CN", "{\"only_in_chinese\": \"中文\"}");
        try {
            // trial_expired is absent from the loaded Korean table, so its English text is
            // expected.
            assertEquals("Trial expired", I18n.get("trial_expired"));
            assertEquals("中文", I18n.get("only_in_chinese"));
            assertEquals("no_such_key", I18n.get("no_such_key"));
            // A format that does not fit its arguments gives the plain string.
            assertEquals("%d 안됨", I18n.format("status_unactivated", "x"));
        } finally {
            for (String lang : new String[]{"ko", "zh-CN"}) {
                try (InputStream in = context.getAssets().open("i18n/" + lang + ".json")) {
                    I18n.loadFromJson(lang, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }
}
