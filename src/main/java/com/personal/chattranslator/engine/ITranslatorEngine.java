package com.personal.chattranslator.engine;

import java.util.List;

/**
 * 统一翻译引擎接口。
 */
public interface ITranslatorEngine {

    interface SingleCallback {
        void onComplete(String result, String engine, String errorMessage);
    }

    interface BatchCallback {
        void onComplete(List<String> results, String errorMessage);
    }

    interface LanguageCallback {
        void onComplete(String detectedLang, String errorMessage);
    }

    /**
     * 收到消息后的翻译。
     */
    void translateSingle(String text, String sourceLang, String targetLang, SingleCallback callback);

    /**
     * 发出消息前的翻译，可传入近期历史作为上下文。
     */
    void translateOutgoing(String text, List<String> recentHistory, String sourceLang, String targetLang, SingleCallback callback);

    void translateBatch(List<String> texts, String sourceLang, String targetLang, BatchCallback callback);

    void testConnection(SingleCallback callback);

    /** 默认实现不支持语言识别，回调返回 null 及错误信息。 */
    default void detectLanguage(String text, LanguageCallback callback) {
        if (callback != null) {
            callback.onComplete(null, "当前翻译引擎不支持大模型语言识别");
        }
    }

    default void cancelPendingRequests() {
    }

    void close();
}
