/** Stand-in for ML Kit's model manager: a model is present once a translator has downloaded it. */
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    private final Set<String> downloaded = Collections.synchronizedSet(new HashSet<>());

    private RemoteModelManager() {
    }

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public Task<Boolean> isModelDownloaded(TranslateRemoteModel model) {
        return Task.call(() -> downloaded.contains(model.getLanguage()));
    }

    public void markDownloaded(String language) {
        downloaded.add(language);
    }
}
