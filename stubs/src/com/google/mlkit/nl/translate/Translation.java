package com.google.mlkit.nl.translate;

/** Stand-in for ML Kit's on-device translation entry point. */
public final class Translation {
    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options);
    }
}
