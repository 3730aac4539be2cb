/*
 * Keeps the translator's settings in two preference files. Plain SharedPreferences hold the
 * engine, switches, language, proxy, chosen preset, custom URL and model names. An encrypted store
 * holds one API key per preset under "<preset>_api_key". The constructor tries twice to open the
 * encrypted store. If both attempts fail, key reads return "" and key writes are dropped, with no
 * plaintext fallback. If it opens, old plaintext keys are moved into it. Named presets have fixed
 * URLs; only the custom preset reads a stored URL, and blank model names fall back to per-preset
 * defaults.
 */
package com.personal.chattranslator.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * 翻译配置管理类，负责管理API Key、提供商预设与大模型生成配置。
 * API Key 使用 EncryptedSharedPreferences（AES256-GCM 加密存储）进行加密存储；
 * 非敏感配置仍保存在 SharedPreferences 中。
 */
public final class TranslationConfig {
    /**
     * Separate file names keep the plain settings and the encrypted keys in two different
     * preference stores.
     */
    private static final String PREFS_NAME = "llm_translator_config";
    private static final String SECURE_PREFS_NAME = "llm_secure_keys";

    // 翻译预设
    public static final String PRESET_GEMINI = "gemini";
    /**
     * Preset values double as key prefixes, for example "claude" gives "claude_api_key" and
     * "claude_model_name".
     */
    public static final String PRESET_DEEPSEEK = "deepseek";
    public static final String PRESET_OPENAI = "openai";
    public static final String PRESET_CLAUDE = "claude";
    public static final String PRESET_CUSTOM = "custom";
    /**
     * Values stored under "engine_type"; getEngineType returns ENGINE_LLM when nothing is stored.
     */
    public static final String ENGINE_LLM = "llm";
    public static final String ENGINE_LOCAL = "local";

    /**
     * getApiUrl returns the named-preset URLs as they are; DEFAULT_CUSTOM_URL is only the fallback
     * when no "custom_api_url" has been stored.
     */
    public static final String DEFAULT_GEMINI_URL = "https://generativelanguage.googleapis.com/v1beta";
    public static final String DEFAULT_DEEPSEEK_URL = "https://api.deepseek.com/v1";
    public static final String DEFAULT_OPENAI_URL = "https://api.openai.com/v1";
    public static final String DEFAULT_CLAUDE_URL = "https://api.anthropic.com/v1";
    public static final String DEFAULT_CUSTOM_URL = "https://api.openai.com/v1";

    /**
     * Returned by getModelName when the stored name for that preset is missing or blank.
     */
    public static final String DEFAULT_GEMINI_MODEL = "gemini-3.8-flash";
    public static final String DEFAULT_DEEPSEEK_MODEL = "deepseek-flash";
    public static final String DEFAULT_OPENAI_MODEL = "gpt-6.1-sol";
    public static final String DEFAULT_CLAUDE_MODEL = "claude-sonnet-5-5";
    public static final String DEFAULT_CUSTOM_MODEL = "gpt-6.1-sol";

    private final SharedPreferences prefs;
    /**
     * Null whenever encryptionAvailable is false; every key method checks that flag before
     * touching this store.
     */
    private final SharedPreferences securePrefs;
    // 加密安全存储是否可用；不可用时不以明文保存密钥。
    private final boolean encryptionAvailable;

    public TranslationConfig(Context context) {
        Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // EncryptedSharedPreferences 初始化容错（最多尝试两次）
        // 避免启动失败导致应用崩溃或静默降级到明文 SharedPreferences。
        SharedPreferences secure = null;
        boolean encryptionReady = false;
        Throwable lastError = null;
        
        // Each attempt builds a fresh AES256-GCM master key and opens the store. Throwable is
        // caught so that errors as well as exceptions lead to the second try, and the first
        // success stops the loop.
        for (int i = 0; i < 2; i++) {
            try {
                MasterKey masterKey = new MasterKey.Builder(appContext)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                secure = EncryptedSharedPreferences.create(
                        appContext,
                        SECURE_PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                encryptionReady = true;
                break;
            } catch (Throwable t) {
                lastError = t;
            }
        }
        
        // Reached only after both attempts fail; the last failure is logged with its stack trace.
        if (!encryptionReady) {
            Log.e("TranslationConfig", "EncryptedSharedPreferences init failed! Hardware Keystore or encryption unavailable. Cloud translation disabled to protect privacy without falling back to plaintext.", lastError);
            // 必须保持置空！保证不存放/读取明文敏感信息。
            secure = null;
        }
        securePrefs = secure;
        encryptionAvailable = encryptionReady;

        // 仅当加密可用时才迁移旧的明文密钥（确保不把明文写入无法加密的存储）
        if (encryptionReady) {
            // Migration writes into securePrefs, so it runs only when that store exists.
            migrateLegacyKeysIfNeeded();
        }
    }

    /**
     * 加密安全存储是否可用（即翻译密钥能否真正加密落盘）。
     */
    public boolean isEncryptionAvailable() {
        return encryptionAvailable;
    }

    /**
     * Moves old plaintext keys in two passes. The single legacy "api_key" goes to the current
     * preset's slot; for example, with preset "gemini" it becomes "gemini_api_key". After that,
     * each preset's own plaintext key is moved. A non-empty encrypted value is never overwritten,
     * and the plaintext entry is removed either way. Each encrypted write uses commit and finishes
     * before the plaintext entry is removed.
     */
    private void migrateLegacyKeysIfNeeded() {
        // 迁移旧版本明文密钥到加密存储
        String oldKey = prefs.getString("api_key", null);
        if (oldKey != null && !oldKey.trim().isEmpty()) {
            String currentPreset = getPreset();
            String secureKey = currentPreset + "_api_key";
            // 如果安全存储中还没有数据，则迁移
            if (!hasNonEmptySecureValue(secureKey)) {
                securePrefs.edit().putString(secureKey, oldKey.trim()).commit();
            }
            // 删除旧的明文密钥
            prefs.edit().remove("api_key").apply();
        }
        
        // 迁移预设专属的明文密钥
        String[] presets = {PRESET_GEMINI, PRESET_CLAUDE, PRESET_DEEPSEEK, PRESET_OPENAI, PRESET_CUSTOM};
        for (String p : presets) {
            String k = p + "_api_key";
            // A blank or whitespace-only plaintext entry is removed without being copied.
            if (prefs.contains(k)) {
                String val = prefs.getString(k, "");
                if (val != null && !val.trim().isEmpty()) {
                    if (!hasNonEmptySecureValue(k)) {
                        securePrefs.edit().putString(k, val.trim()).commit();
                    }
                }
                prefs.edit().remove(k).apply();
            }
        }
    }

    /**
     * Whitespace-only values count as absent, so a blank encrypted slot can still receive a
     * migrated key.
     */
    private boolean hasNonEmptySecureValue(String key) {
        String val = securePrefs.getString(key, null);
        return val != null && !val.trim().isEmpty();
    }

    // ─── 翻译引擎设置 ──────────────────────────────────────────

    public String getEngineType() {
        return prefs.getString("engine_type", ENGINE_LLM);
    }

    public void setEngineType(String type) {
        prefs.edit().putString("engine_type", type).apply();
    }

    public boolean isFallbackToLocalEnabled() {
        // Defaults to true when never set.
        return prefs.getBoolean("fallback_to_local", true);
    }

    public void setFallbackToLocalEnabled(boolean enabled) {
        prefs.edit().putBoolean("fallback_to_local", enabled).apply();
    }

    public boolean isMasterEnabled() {
        // Defaults to true when never set.
        return prefs.getBoolean("master_switch_enabled", true);
    }

    public void setMasterEnabled(boolean enabled) {
        prefs.edit().putBoolean("master_switch_enabled", enabled).apply();
    }

    public String getPrimaryLanguage() {
        // Defaults to "zh". The setter stores "zh" for null and otherwise trims, so a blank input
        // is stored as "".
        return prefs.getString("primary_language", "zh");
    }

    public void setPrimaryLanguage(String lang) {
        prefs.edit().putString("primary_language", lang == null ? "zh" : lang.trim()).apply();
    }

    // ─── 网络代理设置 ──────────────────────────────────────────

    public String getProxyHost() {
        // When nothing is stored, the host reads as "" and the port as 0.
        return prefs.getString("proxy_host", "");
    }

    public void setProxyHost(String host) {
        prefs.edit().putString("proxy_host", host == null ? "" : host.trim()).apply();
    }

    public int getProxyPort() {
        return prefs.getInt("proxy_port", 0);
    }

    public void setProxyPort(int port) {
        prefs.edit().putInt("proxy_port", port).apply();
    }

    // ─── 当前选中预设 ──────────────────────────────────────────

    public String getPreset() {
        // Defaults to PRESET_GEMINI when no preset has been chosen.
        return prefs.getString("preset", PRESET_GEMINI);
    }

    public void setPreset(String preset) {
        prefs.edit().putString("preset", preset).apply();
    }

    // ─── API Key（当前预设） ───────────────────────────────────

    public String getApiKey() {
        return getApiKey(getPreset());
    }

    public String getApiKey(String preset) {
        // 当加密存储不可用时，绝不返回密钥（避免任何形式的明文落盘/读取）。
        if (!encryptionAvailable || securePrefs == null) return "";
        return securePrefs.getString(preset + "_api_key", "");
    }

    public void setApiKey(String key) {
        setApiKey(getPreset(), key);
    }

    public void setApiKey(String preset, String key) {
        // 加密不可用时拒绝保存（不写明文）。
        if (!encryptionAvailable || securePrefs == null) {
            // The key is dropped; the caller is told nothing beyond this log line.
            Log.e("TranslationConfig", "Refusing to store API key in plaintext because hardware-backed encryption is unavailable.");
            return;
        }
        // Null becomes "" and surrounding spaces are trimmed, so " abc " is stored as "abc".
        String cleaned = key == null ? "" : key.trim();
        securePrefs.edit().putString(preset + "_api_key", cleaned).apply();
        // 清理可能存在的旧明文版本
        if (prefs.contains(preset + "_api_key")) {
            prefs.edit().remove(preset + "_api_key").apply();
        }
    }

    // ─── API URL（当前预设） ───────────────────────────────────

    public String getApiUrl() {
        return getApiUrl(getPreset());
    }

    public String getApiUrl(String preset) {
        // Switching on a String needs a non-null preset, or a NullPointerException is thrown.
        switch (preset) {
            case PRESET_CLAUDE:
                return DEFAULT_CLAUDE_URL;
            case PRESET_DEEPSEEK:
                return DEFAULT_DEEPSEEK_URL;
            case PRESET_OPENAI:
                return DEFAULT_OPENAI_URL;
            case PRESET_GEMINI:
                return DEFAULT_GEMINI_URL;
            case PRESET_CUSTOM:
            // Any unrecognised preset is treated as custom and reads the stored custom URL.
            default:
                return prefs.getString("custom_api_url", DEFAULT_CUSTOM_URL);
        }
    }

    public void setApiUrl(String url) {
        setApiUrl(getPreset(), url);
    }

    public void setApiUrl(String preset, String url) {
        // Only the custom preset keeps a URL; calls for the named presets do nothing, because
        // getApiUrl returns their fixed URLs.
        if (PRESET_CUSTOM.equals(preset)) {
            prefs.edit().putString("custom_api_url", url == null ? "" : url.trim()).apply();
        }
    }

    // ─── 模型名称（当前预设） ──────────────────────────────────

    public String getModelName() {
        return getModelName(getPreset());
    }

    public String getModelName(String preset) {
        switch (preset) {
            case PRESET_CLAUDE:
                return getModelPreference("claude_model_name", DEFAULT_CLAUDE_MODEL);
            case PRESET_DEEPSEEK:
                return getModelPreference("deepseek_model_name", DEFAULT_DEEPSEEK_MODEL);
            case PRESET_OPENAI:
                return getModelPreference("openai_model_name", DEFAULT_OPENAI_MODEL);
            case PRESET_GEMINI:
                return getModelPreference("gemini_model_name", DEFAULT_GEMINI_MODEL);
            case PRESET_CUSTOM:
            default:
                // Unknown presets read "custom_model_name", the same key as the custom preset.
                return getModelPreference("custom_model_name", DEFAULT_CUSTOM_MODEL);
        }
    }

    /**
     * Trims the stored value, so a name saved as "   " falls back to defaultValue.
     */
    private String getModelPreference(String key, String defaultValue) {
        String current = prefs.getString(key, null);
        String cleaned = current == null ? "" : current.trim();
        return cleaned.isEmpty() ? defaultValue : cleaned;
    }

    public void setModelName(String model) {
        setModelName(getPreset(), model);
    }

    public void setModelName(String preset, String model) {
        String cleaned = model == null ? "" : model.trim();
        SharedPreferences.Editor editor = prefs.edit();
        // A blank name removes the key, so getModelName returns the preset's default again. For
        // example, preset "openai" uses the key "openai_model_name".
        if (cleaned.isEmpty()) editor.remove(preset + "_model_name");
        else editor.putString(preset + "_model_name", cleaned);
        editor.apply();
    }

    // ─── 应用预设配置 ──────────────────────────────────────────

    /**
     * 应用预设。
     * 不会覆盖用户已保存的 API Key（每个预设独立存储）。
     */
    public void applyPreset(String preset) {
        // Only switches the current preset; keys, the custom URL and model names are stored per
        // preset and stay as they were.
        setPreset(preset);
    }
}
