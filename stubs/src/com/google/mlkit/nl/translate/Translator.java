/*
 * Plain stand-in for ML Kit's on-device neural translator (a translation model is not rebuilt
 * here). Downloading marks both languages' models as present; a translation renders the input
 * text tagged with the target language.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

public final class Translator {
    private final TranslatorOptions options;
    private boolean closed;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return Task.call(() -> {
            RemoteModelManager.getInstance().markDownloaded(options.sourceLanguage);
            RemoteModelManager.getInstance().markDownloaded(options.targetLanguage);
            return null;
        });
    }

    public Task<String> translate(String text) {
        return Task.call(() -> {
            if (closed) throw new IllegalStateException("Translator is closed");
            return "[" + options.targetLanguage + "] " + text.trim();
        });
    }

    public void close() {
        closed = true;
    }
}
