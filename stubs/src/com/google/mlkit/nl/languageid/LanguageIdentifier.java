/*
 * Stand-in for ML Kit's language identifier (Google's repository is not reachable here). It hands
 * the detection on to the optimaize language-detector from Maven Central; tags are language codes
 * such as "ru" or "zh".
 */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LanguageIdentifier {
    private static LanguageDetector detector;

    LanguageIdentifier() {
    }

    private static synchronized LanguageDetector detector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        }
        return detector;
    }

    public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
        return Task.call(() -> {
            List<IdentifiedLanguage> languages = new ArrayList<>();
            for (DetectedLanguage language : detector().getProbabilities(text)) {
                languages.add(new IdentifiedLanguage(language.getLocale().getLanguage(),
                        (float) language.getProbability()));
            }
            return languages;
        });
    }

    public void close() {
    }
}
