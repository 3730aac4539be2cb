/*
 * Checks how TranslationConfig keeps API keys, models and URLs: keys go encrypted and per preset
 * into llm_secure_keys, plain keys left in llm_translator_config are moved over when a config is
 * built, and blank values fall back to defaults. Each test builds configs on the shared
 * application, so a second instance reads what the first wrote.
 */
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
        // Keys are trimmed, and the one-argument setter writes to the preset selected just before
        // it.
        config.setApiKey(TranslationConfig.PRESET_CLAUDE, " sk-claude ");
        config.setPreset(TranslationConfig.PRESET_CUSTOM);
        config.setApiKey("sk-custom");

        TranslationConfig reopened = new TranslationConfig(context);
        assertEquals("sk-claude", reopened.getApiKey(TranslationConfig.PRESET_CLAUDE));
        assertEquals("sk-custom", reopened.getApiKey());
        // A preset with no key yields an empty string.
        assertEquals("", reopened.getApiKey(TranslationConfig.PRESET_GEMINI));
        String stored = context.getSharedPreferences("llm_secure_keys", Context.MODE_PRIVATE)
                .getString("custom_api_key", "");
        assertFalse(stored.isEmpty());
        // The stored custom key is present but not the plain text, so it is kept encrypted.
        assertNotEquals("sk-custom", stored);
    }

    @Test
    public void movesALegacyPlainKeyIntoTheEncryptedStore() {
        SharedPreferences plain = context.getSharedPreferences("llm_translator_config", Context.MODE_PRIVATE);
        // The old single api_key belongs to the preset saved beside it, openai here.
        plain.edit().putString("preset", "openai").putString("api_key", " legacy ").commit();

        TranslationConfig config = new TranslationConfig(context);
        assertEquals("legacy", config.getApiKey(TranslationConfig.PRESET_OPENAI));
        assertFalse(plain.contains("api_key"));
    }

    @Test
    public void migratesPresetPlainKeysFallsBackToTheDefaultModelAndKeepsFixedUrls() {
        SharedPreferences plain = context.getSharedPreferences("llm_translator_config", Context.MODE_PRIVATE);
        plain.edit().putString("claude_api_key", " sk-old ").putString("gemini_api_key", " ")
                .putString("openai_model_name", " ").commit();
        TranslationConfig config = new TranslationConfig(context);
        assertEquals("sk-old", config.getApiKey(TranslationConfig.PRESET_CLAUDE));
        // Blank legacy keys are removed along with the migrated one.
        assertFalse(plain.contains("claude_api_key") || plain.contains("gemini_api_key"));

        config.setModelName(TranslationConfig.PRESET_CLAUDE, "claude-x");
        // A blank name clears the earlier one, so the default comes back.
        config.setModelName(TranslationConfig.PRESET_CLAUDE, "  ");
        assertEquals(TranslationConfig.DEFAULT_CLAUDE_MODEL, config.getModelName(TranslationConfig.PRESET_CLAUDE));
        assertEquals(TranslationConfig.DEFAULT_OPENAI_MODEL, config.getModelName(TranslationConfig.PRESET_OPENAI));

        config.setApiUrl(TranslationConfig.PRESET_OPENAI, "http://127.0.0.1:1/v1");
        // The openai preset keeps its fixed URL, and setting one writes nothing to the custom URL
        // entry.
        assertEquals(TranslationConfig.DEFAULT_OPENAI_URL, config.getApiUrl(TranslationConfig.PRESET_OPENAI));
        assertFalse(plain.contains("custom_api_url"));
    }
}
