/** Stand-in for ML Kit's downloadable translation model of one language. */
package com.google.mlkit.nl.translate;

/**
 * Holds one language code from the builder, returned unchanged.
 */
public final class TranslateRemoteModel {
    private final String language;

    private TranslateRemoteModel(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public static final class Builder {
        private final String language;

        public Builder(String language) {
            this.language = language;
        }

        public TranslateRemoteModel build() {
            return new TranslateRemoteModel(language);
        }
    }
}
