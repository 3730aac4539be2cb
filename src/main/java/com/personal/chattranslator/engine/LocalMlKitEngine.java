package com.personal.chattranslator.engine;

import android.os.Handler;
import android.os.Looper;

import com.personal.chattranslator.LocalTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class LocalMlKitEngine implements ITranslatorEngine {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocalTranslator localTranslator = new LocalTranslator();

    @Override
    public void translateSingle(String text, String sourceLang, String targetLang, SingleCallback callback) {
        if (callback == null) {
            return;
        }
        localTranslator.translate(text, sourceLang, targetLang, (result, err) ->
                mainHandler.post(() -> callback.onComplete(result, null, err)));
    }

    @Override
    public void translateOutgoing(String text, List<String> recentHistory, String sourceLang, String targetLang, SingleCallback callback) {
        // 本地 MLKit 不使用上下文，回退到普通翻译。
        translateSingle(text, sourceLang, targetLang, callback);
    }

    @Override
    public void translateBatch(List<String> texts, String sourceLang, String targetLang, BatchCallback callback) {
        if (callback == null) {
            return;
        }
        if (texts == null || texts.isEmpty()) {
            mainHandler.post(() -> callback.onComplete(Collections.emptyList(), null));
            return;
        }
        int size = texts.size();
        String[] results = new String[size];
        AtomicInteger remaining = new AtomicInteger(size);
        AtomicReference<String> firstError = new AtomicReference<>();

        for (int i = 0; i < size; i++) {
            final int index = i;
            String text = texts.get(i);
            localTranslator.translate(text, sourceLang, targetLang, (out, err) -> {
                if (err != null) {
                    firstError.compareAndSet(null, err);
                    out = "（翻译失败）";
                }
                results[index] = out;
                if (remaining.decrementAndGet() == 0) {
                    List<String> finalResults = new ArrayList<>();
                    Collections.addAll(finalResults, results);
                    mainHandler.post(() -> callback.onComplete(finalResults, firstError.get()));
                }
            });
        }
    }

    @Override
    public void testConnection(SingleCallback callback) {
        if (callback == null) {
            return;
        }
        translateSingle("Hello", "en", "zh", callback);
    }

    @Override
    public void close() {
        localTranslator.close();
    }
}
