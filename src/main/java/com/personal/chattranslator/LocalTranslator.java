/*
 * Translates text on the device with ML Kit. One Translator client is kept for each source→target
 * pair in a map, and every access to that map is synchronized on the map itself. translate rejects
 * blank text, maps every Chinese variant to "zh", handles unsupported and same-language pairs
 * directly, then downloads the model if needed before translating. isLanguageModelReady only asks
 * whether a model is already downloaded. close releases and forgets every cached client, so a
 * later translate builds new ones.
 */
package com.personal.chattranslator;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Google ML Kit 设备内机器翻译器。
 *
 * <p>本类按单个“源语言→目标语言”方向缓存 {@link Translator} 客户端，并同步访问缓存，
 * 避免相同语言对被并发重复创建。
 */
public final class LocalTranslator {
    /**
     * translate passes null for whichever of the two arguments does not apply: the translated text
     * on success, or a user-facing error message on failure.
     */
    public interface Callback {
        void complete(String translated, String error);
    }

    /** 返回某个语言模型是否已在设备本地就绪。 */
    public interface ModelCheckCallback {
        void onResult(boolean ready);
    }

    /**
     * Keys are built from ML Kit codes as "source->target", for example "en->zh", so zh-CN and
     * zh-TW requests share one client.
     */
    private final Map<String, Translator> translators = new HashMap<>();

    /**
     * 检查给定语言的翻译模型是否已下载到本地。
     * <p>仅通过 {@link RemoteModelManager} 查询下载状态，不触发下载；无法识别的语言视为未就绪。
     */
    public void isLanguageModelReady(String languageTag, ModelCheckCallback callback) {
        if (callback == null) return;
        // Uses the same "zh" folding as translate, so a tag such as "zh-HK" is checked against the
        // single Chinese model.
        String tag = TranslateLanguage.fromLanguageTag(languageTag != null && languageTag.toLowerCase().startsWith("zh")
                ? "zh" : languageTag);
        // An unrecognised tag gets a false answer at once, with no model lookup.
        if (tag == null) {
            callback.onResult(false);
            return;
        }
        TranslateRemoteModel model = new TranslateRemoteModel.Builder(tag).build();
        // A failed status query also reports false, so the callback always gets exactly one
        // answer.
        RemoteModelManager.getInstance().isModelDownloaded(model)
                .addOnSuccessListener(callback::onResult)
                .addOnFailureListener(e -> callback.onResult(false));
    }

    public void translate(
        final String text, final String sourceLanguage, final String targetLanguage,
        final Callback callback
    ) {
        if (callback == null) return;
        // Whitespace-only text such as "  " counts as empty and never reaches the model.
        if (text == null || text.trim().isEmpty()) {
            callback.complete(null, "没有可翻译的文字");
            return;
        }
        // 中文变体归一：所有以 "zh" 开头的语言码（zh-CN / zh-TW / zh-HK 等）统一映射为 ML Kit 的中文代码 "zh"。
        String normalizedSource = sourceLanguage != null && sourceLanguage.toLowerCase().startsWith("zh")
                ? "zh" : sourceLanguage;
        String normalizedTarget = targetLanguage != null && targetLanguage.toLowerCase().startsWith("zh")
                ? "zh" : targetLanguage;
        String source = TranslateLanguage.fromLanguageTag(normalizedSource);
        String target = TranslateLanguage.fromLanguageTag(normalizedTarget);
        // Either side being unrecognised ends the call with an error before any client is created
        // or downloaded.
        if (source == null || target == null) {
            callback.complete(null, "暂不支持此语言离线直译");
            return;
        }
        // After folding, zh-CN→zh-TW becomes "zh"→"zh", so the input is returned unchanged with no
        // model work.
        if (source.equals(target)) {
            callback.complete(text, null);
            return;
        }
        String key = source + "->" + target;
        final Translator translator;
        // The lookup and the insert happen under one lock, so two threads asking for the same pair
        // cannot each create and store a client.
        synchronized (translators) {
            Translator cached = translators.get(key);
            if (cached == null) {
                TranslatorOptions options = new TranslatorOptions.Builder()
                        .setSourceLanguage(source)
                        .setTargetLanguage(target)
                        .build();
                cached = Translation.getClient(options);
                translators.put(key, cached);
            }
            translator = cached;
        }
        // Default download conditions are used. Translation is chained so it starts only after the
        // model download succeeds, and download and translation failures each send their own error
        // text.
        translator.downloadModelIfNeeded(new DownloadConditions.Builder().build())
        .addOnSuccessListener(unused -> translator.translate(text)
            .addOnSuccessListener(result -> callback.complete(result, null))
            .addOnFailureListener(error -> callback.complete(null, "离线翻译失败：" + message(error))))
        .addOnFailureListener(error -> callback.complete(
            null, "本地语言模型下载失败，请检查网络连接 (" + message(error) + ")"));
    }

    /**
     * A null exception, or a null or blank message, becomes the generic unknown-error text, so the
     * error strings never read "null".
     */
    private static String message(Exception error) {
        String result = error == null ? null : error.getMessage();
        return result == null || result.trim().isEmpty() ? "未知错误" : result;
    }

    public void close() {
        synchronized (translators) {
            for (Translator translator : translators.values()) translator.close();
            translators.clear();
        }
    }
}
