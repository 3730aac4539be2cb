/*
 * Checks PersistentTranslationCache under Robolectric. Lookups must ignore case and whitespace and
 * must survive a fresh instance over the same context. Junk replies and blank texts must be
 * rejected, and entries must be counted by their source label.
 */
package com.personal.chattranslator.manager;

import static com.personal.chattranslator.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentTranslationCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void matchesNormalisedTextAndOnDiskAnySourceForTheSameTarget() {
        PersistentTranslationCache cache = new PersistentTranslationCache(context);
        // The entry is stored with upper-case codes, padded line-broken text and a null source.
        // The lookups below expect case and whitespace to collapse in the key, and a null source
        // not to count as local.
        cache.put("EN", "ZH", "  Hello \n World ", "你好世界", null);
        assertEquals("你好世界", cache.get("en", "zh", "hello world").translation);
        assertFalse(cache.get("en", "zh", "HELLO WORLD").isLocal());
        await(() -> cache.getStats().total == 1);

        // A fresh instance over the same context must find the entry with a different source code.
        // A different target must still miss.
        PersistentTranslationCache reopened = new PersistentTranslationCache(context);
        assertEquals("你好世界", reopened.get("fr", "zh", "Hello world").translation);
        assertNull(reopened.get("en", "ja", "Hello world"));
    }

    @Test
    public void keepsNoInvalidTranslationsAndNoBlankTexts() {
        PersistentTranslationCache cache = new PersistentTranslationCache(context);
        // A reply that is only a code-fence opener and a blank source text are both expected to be
        // dropped, so only the "local" entry counts.
        cache.put("en", "zh", "Hello", "```json", "llm");
        cache.put("en", "zh", " ", "你好", "llm");
        cache.put("en", "zh", "Bye", "再见", "local");
        assertNull(cache.get("en", "zh", "Hello"));
        assertNull(cache.get("en", "zh", " "));
        assertTrue(cache.get("en", "zh", "bye").isLocal());
        await(() -> cache.getStats().localCount == 1);
        assertEquals(1, cache.getStats().total);
    }
}
