/*
 * Checks LocalTranslator through its callbacks, idling the main looper after each call so any
 * posted callback has run before its values are read.
 */
package com.personal.chattranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LocalTranslatorTest {
    private final LocalTranslator translator = new LocalTranslator();

    /**
     * Returns translated text and error; both stay null if no callback was delivered during the
     * idle.
     */
    private String[] translate(String text, String source, String target) {
        String[] out = new String[2];
        translator.translate(text, source, target, (translated, error) -> {
            out[0] = translated;
            out[1] = error;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private Boolean ready(String language) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        translator.isLanguageModelReady(language, result::set);
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    @Test
    public void translatesOnDeviceAndReportsTheModelReadyOnlyAfterADownload() {
        // The de model is reported ready only after a translation has used it.
        assertFalse(ready("de"));
        String[] out = translate("Good morning", "en", "de");
        assertNull(out[1]);
        assertTrue(out[0].contains("Good morning"));
        assertTrue(out[0].contains("de"));
        assertTrue(ready("de"));

        // After close, a translation builds a fresh client rather than reusing the closed one.
        translator.close();
        // A translation after close still succeeds without an error.
        assertNull(translate("Good night", "en", "de")[1]);
    }

    @Test
    public void sameLanguageUnsupportedLanguageAndBlankText() {
        // zh-TW and ZH-cn count as the same language, so the text comes back unchanged; kk is
        // unsupported, blank text gets its own error, and sr is not ready.
        assertEquals("你好", translate("你好", "zh-TW", "ZH-cn")[0]);
        assertEquals("暂不支持此语言离线直译", translate("Сәлем", "kk", "zh")[1]);
        assertEquals("没有可翻译的文字", translate("  ", "en", "zh")[1]);
        assertFalse(ready("sr"));
    }
}
