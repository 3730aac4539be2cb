package com.personal.chattranslator.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsOneEncryptedApiKeyPerPreset() {
        TranslationConfig config = new TranslationConfig(context);
        assertTrue(config.isEncryptionAvailable());
        config.setApiKey(TranslationConfig.PRESET_CLAUDE, " sk-claude ");
        config.setPreset(TranslationConfig.PRESET_CUSTOM);
        config.setApiKey("sk-custom");

        TranslationConfig reopened = new TranslationConfig(context);
        assertEquals("sk-claude", reopened.getApiKey(TranslationConfig.PRESET_CLAUDE));
        assertEquals("sk-custom", reopened.getApiKey());
        assertEquals("", reopened.getApiKey(TranslationConfig.PRESET_GEMINI));
        String stored = context.getSharedPreferences("llm_secure_keys", Context.MODE_PRIVATE)
                .getString("custom_api_key", "");
        assertFalse(stored.isEmpty());
        assertNotEquals("sk-custom", stored);
    }

    @Test
    public void movesALegacyPlainKeyIntoTheEncryptedStore() {
        SharedPreferences plain = context.getSharedPreferences("llm_translator_config", Context.MODE_PRIVATE);
        plain.edit().putString("preset", "openai").putString("api_key", " legacy ").commit();

        TranslationConfig config = new TranslationConfig(context);
        assertEquals("legacy", config.getApiKey(TranslationConfig.PRESET_OPENAI));
        assertFalse(plain.contains("api_key"));
    }
}
