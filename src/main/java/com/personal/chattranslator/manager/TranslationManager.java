/*
 * Coordinates every translation request: a persistent cache is consulted first, then either one of
 * three LLM engines or the on-device ML Kit engine runs, and successful results are written back
 * to the cache tagged "llm" or "local". When an LLM call fails and fallback is enabled in the
 * config, the same text is retried on the local engine, and the caller is told about the downgrade
 * through the second callback argument. One process-wide instance comes from getInstance, and all
 * engines read the one TranslationConfig it creates. Outgoing and batch requests check the license
 * first and answer with notice text instead of translating. A cached local result is reused only
 * while the LLM path is off, so turning an LLM on makes those texts go through the LLM again.
 */
package com.personal.chattranslator.manager;

import android.content.Context;

import com.personal.chattranslator.config.TranslationConfig;
import com.personal.chattranslator.engine.BatchParseUtils;
import com.personal.chattranslator.engine.ClaudeRestEngine;
import com.personal.chattranslator.engine.GeminiRestEngine;
import com.personal.chattranslator.engine.ITranslatorEngine;
import com.personal.chattranslator.engine.LocalMlKitEngine;
import com.personal.chattranslator.engine.OpenAiCompatibleEngine;
import com.personal.chattranslator.util.LanguageDetectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 翻译协调器（单例）— 收口缓存、引擎选择、Fallback 逻辑
 */
public final class TranslationManager {

    /**
     * Declared volatile so that, under the double-checked locking in getInstance, another thread
     * can never see a non-null reference to an object that is only partly built.
     */
    private static volatile TranslationManager instance;

    /**
     * Shared by every engine created here, so reloadConfig can rebuild engines from it without
     * making a new config object.
     */
    private final TranslationConfig config;
    private final LicenseManager licenseManager;
    private final LocalMlKitEngine localEngine;
    private final PersistentTranslationCache persistentCache;

    /**
     * Not final because reloadConfig closes the three LLM engines and replaces them with new ones
     * built from the current config.
     */
    private OpenAiCompatibleEngine openAiEngine;
    private GeminiRestEngine geminiEngine;
    private ClaudeRestEngine claudeEngine;

    private TranslationManager(Context context) {
        // The application context lives as long as the process, which matches the lifetime of this
        // singleton.
        Context appContext = context.getApplicationContext();
        this.config = new TranslationConfig(appContext);
        this.licenseManager = LicenseManager.getInstance(appContext);
        this.localEngine = new LocalMlKitEngine();
        this.persistentCache = new PersistentTranslationCache(appContext);
        this.openAiEngine = new OpenAiCompatibleEngine(config);
        this.geminiEngine = new GeminiRestEngine(config);
        this.claudeEngine = new ClaudeRestEngine(config);
    }

    /**
     * The context is only used on the first call, which builds the instance; on later calls the
     * argument is ignored.
     */
    public static TranslationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TranslationManager.class) {
                if (instance == null) {
                    instance = new TranslationManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public TranslationConfig getConfig() {
        return config;
    }

    public boolean isLicenseValid() {
        return licenseManager != null && licenseManager.isLicenseValid();
    }

    public String getTier() {
        return licenseManager != null ? licenseManager.getTier() : "none";
    }

    /**
     * Pending requests are cancelled before each engine is closed, and new engines are then built
     * so later calls use the updated config. The cache calls clearMemory here rather than
     * clearAllCache.
     */
    public void reloadConfig() {
        cancelPendingRequests();
        if (openAiEngine != null) {
            openAiEngine.close();
        }
        if (geminiEngine != null) {
            geminiEngine.close();
        }
        if (claudeEngine != null) {
            claudeEngine.close();
        }
        openAiEngine = new OpenAiCompatibleEngine(config);
        geminiEngine = new GeminiRestEngine(config);
        claudeEngine = new ClaudeRestEngine(config);
        persistentCache.clearMemory();
    }

    public void cancelPendingRequests() {
        if (geminiEngine != null) {
            geminiEngine.cancelPendingRequests();
        }
        if (openAiEngine != null) {
            openAiEngine.cancelPendingRequests();
        }
        if (claudeEngine != null) {
            claudeEngine.cancelPendingRequests();
        }
    }

    /**
     * Gemini is tested first, so a model name containing "gemini" wins even with an anthropic.com
     * URL. In the Claude test, && binds tighter than ||, so the "/chat/completions" exclusion
     * applies only to the model-name clause. For example, model "claude-x" at
     * ".../v1/chat/completions" with no preset goes to the OpenAI-compatible engine, but any
     * anthropic.com URL still picks Claude.
     */
    private ITranslatorEngine getActiveLlmEngine() {
        String preset = config.getPreset();
        String apiUrl = config.getApiUrl();
        String modelName = config.getModelName();

        // 匹配顺序：预设 > 域名 > 模型名
        if (TranslationConfig.PRESET_GEMINI.equalsIgnoreCase(preset) || 
            (apiUrl != null && apiUrl.contains("googleapis.com")) ||
            (modelName != null && modelName.toLowerCase().contains("gemini"))) {
            return geminiEngine;
        } else if (TranslationConfig.PRESET_CLAUDE.equalsIgnoreCase(preset) || 
                   (apiUrl != null && apiUrl.contains("anthropic.com")) ||
                   (modelName != null && modelName.toLowerCase().contains("claude")) && 
                   (apiUrl == null || !apiUrl.contains("/chat/completions"))) {
            return claudeEngine;
        }
        return openAiEngine;
    }

    /**
     * Blank or null text returns null without querying the cache.
     */
    public PersistentTranslationCache.CacheEntry getCached(
            String sourceLang, String targetLang, String text) {
        if (text == null || text.trim().isEmpty()) return null;
        return persistentCache.get(sourceLang, targetLang, text);
    }

    /**
     * The LLM counts as in use only when the engine type is LLM and an API key is set. An LLM
     * engine chosen without a key is treated as local.
     */
    public boolean isUsingLlm() {
        return TranslationConfig.ENGINE_LLM.equals(config.getEngineType()) && !config.getApiKey().isEmpty();
    }

    public void translateSingle(String text, String sourceLang, String targetLang,
                                ITranslatorEngine.SingleCallback callback) {
        // With no callback there is no way to return a result, so the request is dropped before
        // any work is done.
        if (callback == null) return;
        if (text == null || text.trim().isEmpty()) {
            callback.onComplete("", null, null);
            return;
        }

        boolean useLlm = isUsingLlm();
        PersistentTranslationCache.CacheEntry entry = persistentCache.get(sourceLang, targetLang, text);
        // A cache hit is served unless the LLM is on and the entry came from the local engine. For
        // example, a "local" entry with the LLM enabled falls through and is translated again, and
        // the new result overwrites it with an "llm" entry.
        if (entry != null && (!useLlm || !entry.isLocal())) {
            callback.onComplete(entry.translation, null, null);
            return;
        }

        if (useLlm) {
            // A result counts as success only if there is no error, the text is non-null and
            // isValidTranslation accepts it. Anything else either falls back to the local engine
            // or is reported as a failure.
            getActiveLlmEngine().translateSingle(text, sourceLang, targetLang, (translation, detectedLang, err) -> {
                if (err == null && translation != null && BatchParseUtils.isValidTranslation(translation)) {
                    persistentCache.put(sourceLang, targetLang, text, translation, "llm");
                    callback.onComplete(translation, detectedLang, null);
                } else if (config.isFallbackToLocalEnabled()) {
                    localEngine.translateSingle(text, sourceLang, targetLang,
                            (translationL, detectedLangL, errL) -> {
                                if (errL == null && translationL != null && BatchParseUtils.isValidTranslation(translationL)) {
                                    persistentCache.put(sourceLang, targetLang, text, translationL, "local");
                                    // On fallback, the detected-language slot carries a notice
                                    // text rather than a language code, so callers must not treat
                                    // it as one.
                                    callback.onComplete(translationL,
                                            "（大模型异常，已自动降级至本地翻译）",
                                            null);
                                } else {
                                    // The combined failure message quotes the LLM error err; the
                                    // local error errL is not included.
                                    callback.onComplete(null, null,
                                            "大模型与本地翻译均失败: " + err);
                                }
                            });
                } else {
                    callback.onComplete(null, null, err);
                }
            });
        } else {
            // With the LLM off, the local result and error are passed through as they are. Only
            // valid translations are cached, so an invalid output is still shown but never stored.
            localEngine.translateSingle(text, sourceLang, targetLang,
                    (translation, detectedLang, err) -> {
                        if (err == null && translation != null && BatchParseUtils.isValidTranslation(translation)) {
                            persistentCache.put(sourceLang, targetLang, text, translation, "local");
                        }
                        callback.onComplete(translation, detectedLang, err);
                    });
        }
    }

    /**
     * 发送消息专用的翻译（带上下文 contextHistory，大模型失败时可降级至本地翻译）
     */
    public void translateOutgoing(String text, List<String> contextHistory, String sourceLang, String targetLang,
                                  ITranslatorEngine.SingleCallback callback) {
        // Unlike translateSingle, this does no cache lookup, so an outgoing message is always
        // translated again, though the result is still cached. contextHistory reaches only the LLM
        // engine; the local fallback translates the text alone.
        if (callback == null) return;
        if (text == null || text.trim().isEmpty()) {
            callback.onComplete("", null, null);
            return;
        }

        // 1. 查权
        if (!licenseManager.isLicenseValid()) {
            // The tier picks the notice: "trial" means the trial has expired, and any other tier
            // means the app is not activated. The notice comes back as the translation with a null
            // error, so callers handle it as ordinary output.
            String tier = licenseManager.getTier();
            callback.onComplete("trial".equals(tier)
                    ? "【小伯通】您的30天免费试用已结束，请至小伯通 APP 升级为终身买断版继续使用"
                    : "【小伯通】未激活，请先在小伯通 APP 中输入邮箱免费领取30天试用", null, null);
            return;
        }

        // 2. 如果有大模型并且配好了
        if (TranslationConfig.ENGINE_LLM.equals(config.getEngineType()) && !config.getApiKey().isEmpty()) {
            getActiveLlmEngine().translateOutgoing(text, contextHistory, sourceLang, targetLang,
                (translation, detectedLang, err) -> {
                    if (err == null && translation != null && BatchParseUtils.isValidTranslation(translation)) {
                        persistentCache.put(sourceLang, targetLang, text, translation, "llm");
                        callback.onComplete(translation, detectedLang, null);
                    } else if (config.isFallbackToLocalEnabled()) {
                        localEngine.translateSingle(text, sourceLang, targetLang, (translationL, detL, errL) -> {
                            if (errL == null && translationL != null && BatchParseUtils.isValidTranslation(translationL)) {
                                persistentCache.put(sourceLang, targetLang, text, translationL, "local");
                                callback.onComplete(translationL, "（大模型连接异常，已自动降级至本地翻译）", null);
                            } else {
                                callback.onComplete(null, null, "大模型与本地翻译均失败: " + err);
                            }
                        });
                    } else {
                        callback.onComplete(null, null, err);
                    }
                });
        } else {
            // 3. 没用大模型，走纯单句本地翻译
            localEngine.translateSingle(text, sourceLang, targetLang, (translation, detectedLang, err) -> {
                if (err == null && translation != null && BatchParseUtils.isValidTranslation(translation)) {
                    persistentCache.put(sourceLang, targetLang, text, translation, "local");
                }
                callback.onComplete(translation, detectedLang, err);
            });
        }
    }

    /**
     * Results are returned in input order. An empty input gives an empty list, and when source and
     * target are the same language a copy of the input comes back unchanged.
     */
    public void translateBatch(List<String> texts, String sourceLang, String targetLang,
                                ITranslatorEngine.BatchCallback callback) {
        if (callback == null) return;
        if (texts == null || texts.isEmpty()) {
            callback.onComplete(new ArrayList<>(), null);
            return;
        }
        if (LanguageDetectionUtils.isSameLanguage(sourceLang, targetLang)) {
            callback.onComplete(new ArrayList<>(texts), null);
            return;
        }

        if (!licenseManager.isLicenseValid()) {
            String tier = licenseManager.getTier();
            String msg = "trial".equals(tier)
                    ? "【小伯通】30天试用已到期，请在APP中升级终身版"
                    : "【小伯通】未激活，请在APP输入邮箱免费领30天试用";
            // The list is the same size as the input and filled with the notice text, so callers
            // that match results to messages by index still line up.
            List<String> placeholder = new ArrayList<>();
            for (int i = 0; i < texts.size(); i++) placeholder.add(msg);
            callback.onComplete(placeholder, null);
            return;
        }

        boolean useLlm = TranslationConfig.ENGINE_LLM.equals(config.getEngineType()) && !config.getApiKey().isEmpty();
        // finalTranslations mirrors the input positions, and pendingOriginalIndices maps each
        // pending position j back to its input index. For example, with texts [A, B, C] and B
        // cached, pendingTexts is [A, C] and the indices are [0, 2], so batch result j=1 lands at
        // position 2.
        String[] finalTranslations = new String[texts.size()];
        List<Integer> pendingOriginalIndices = new ArrayList<>();
        List<String> pendingTexts = new ArrayList<>();

        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i);
            PersistentTranslationCache.CacheEntry entry = persistentCache.get(sourceLang, targetLang, text);
            if (entry != null && (!useLlm || !entry.isLocal())) {
                finalTranslations[i] = entry.translation;
            } else {
                pendingOriginalIndices.add(i);
                pendingTexts.add(text);
            }
        }

        // When every text was cached, no engine is called at all.
        if (pendingTexts.isEmpty()) {
            callback.onComplete(new ArrayList<>(Arrays.asList(finalTranslations)), null);
            return;
        }

        if (useLlm) {
            getActiveLlmEngine().translateBatch(pendingTexts, sourceLang, targetLang, (batchResults, err) -> {
                if (err == null && batchResults != null) {
                    // The loop stops at the shorter of the two lists, so a short result list
                    // leaves the remaining slots null. An invalid result also leaves its slot null
                    // and is not cached.
                    for (int j = 0; j < pendingTexts.size() && j < batchResults.size(); j++) {
                        int originalIdx = pendingOriginalIndices.get(j);
                        String r = batchResults.get(j);
                        if (BatchParseUtils.isValidTranslation(r)) {
                            finalTranslations[originalIdx] = r;
                            persistentCache.put(sourceLang, targetLang, pendingTexts.get(j), r, "llm");
                        }
                    }
                    // Any non-error reply counts as success, even one with missing or invalid
                    // items. Those slots come back as null and do not trigger the local fallback.
                    callback.onComplete(new ArrayList<>(Arrays.asList(finalTranslations)), null);
                } else if (config.isFallbackToLocalEnabled()) {
                    localEngine.translateBatch(pendingTexts, sourceLang, targetLang, (batchResultsL, errL) -> {
                        if (errL == null && batchResultsL != null) {
                            for (int j = 0; j < pendingTexts.size() && j < batchResultsL.size(); j++) {
                                int originalIdx = pendingOriginalIndices.get(j);
                                String r = batchResultsL.get(j);
                                if (BatchParseUtils.isValidTranslation(r)) {
                                    finalTranslations[originalIdx] = r;
                                    persistentCache.put(sourceLang, targetLang, pendingTexts.get(j), r, "local");
                                }
                            }
                            callback.onComplete(new ArrayList<>(Arrays.asList(finalTranslations)), null);
                        } else {
                            // When both engines fail, no list is returned, and the LLM error is
                            // reported if there is one, otherwise the local error.
                            callback.onComplete(null, err != null ? err : errL);
                        }
                    });
                } else {
                    callback.onComplete(null, err);
                }
            });
        } else {
            localEngine.translateBatch(pendingTexts, sourceLang, targetLang, (batchResults, err) -> {
                // On the local-only path, partial results are merged even when err is set, and the
                // list and the error are delivered together.
                if (batchResults != null) {
                    for (int j = 0; j < pendingTexts.size() && j < batchResults.size(); j++) {
                        int originalIdx = pendingOriginalIndices.get(j);
                        String r = batchResults.get(j);
                        if (BatchParseUtils.isValidTranslation(r)) {
                            finalTranslations[originalIdx] = r;
                            persistentCache.put(sourceLang, targetLang, pendingTexts.get(j), r, "local");
                        }
                    }
                }
                callback.onComplete(new ArrayList<>(Arrays.asList(finalTranslations)), err);
            });
        }
    }

    /**
     * Runs on whichever LLM engine getActiveLlmEngine selects, whether or not the engine type is
     * LLM or an API key is set.
     */
    public void testLlmConnection(ITranslatorEngine.SingleCallback callback) {
        getActiveLlmEngine().testConnection(callback);
    }

    public void detectLanguage(String text, ITranslatorEngine.LanguageCallback callback) {
        if (callback == null) return;
        // Language detection is offered only through an LLM; otherwise the callback gets an error
        // and no result.
        if (!isUsingLlm()) {
            callback.onComplete(null, "大模型未启用");
            return;
        }
        getActiveLlmEngine().detectLanguage(text, callback);
    }

    /** 拉取 Gemini 可用模型列表 */
    public void fetchGeminiModels(GeminiRestEngine.ModelsCallback callback) {
        if (geminiEngine != null) {
            geminiEngine.fetchAvailableModels(callback);
        } else {
            if (callback != null) callback.onResult(null, "Gemini 引擎未就绪");
        }
    }

    public PersistentTranslationCache.CacheStats getCacheStats() {
        return persistentCache.getStats();
    }

    public void clearAllCache() {
        persistentCache.clearAllCache();
    }

    /**
     * markAllAsLocal works together with the isLocal check in translateSingle and translateBatch:
     * entries marked local are not served while the LLM is on, so they are translated again on
     * next use.
     */
    public void markAllCacheForUpgrade() {
        persistentCache.markAllAsLocal();
    }

    /**
     * As in reloadConfig, cancellation runs before anything is closed. This also closes the local
     * engine, and no replacement engines are created.
     */
    public void close() {
        cancelPendingRequests();
        if (openAiEngine != null) {
            openAiEngine.close();
        }
        if (geminiEngine != null) {
            geminiEngine.close();
        }
        if (claudeEngine != null) claudeEngine.close();
        if (localEngine != null) {
            localEngine.close();
        }
    }
}
