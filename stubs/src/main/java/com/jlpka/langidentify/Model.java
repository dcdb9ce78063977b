/*
 * Stand-in for com.jlpka.langidentify's Model, which is not served: the language models of the
 * chosen languages. It loads the built-in profiles of the served Optimaize language detector for
 * them and keeps the detector built from those profiles, which Detector asks.
 */
package com.jlpka.langidentify;

import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.util.List;

public final class Model {

    /**
     * The Optimaize profiles hold n-grams of one to three characters.
     */
    private static final int MAX_NGRAM = 3;

    private final LanguageDetector languageDetector;

    private Model(LanguageDetector languageDetector) {
        this.languageDetector = languageDetector;
    }

    public static Model loadLite(List<Language> languages) throws IOException {
        List<LdLocale> locales = languages.stream().map(language -> LdLocale.fromString(language.isoCode())).toList();
        return new Model(LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(new LanguageProfileReader().readBuiltIn(locales))
                .build());
    }

    public int getMaxNgram() {
        return MAX_NGRAM;
    }

    LanguageDetector languageDetector() {
        return languageDetector;
    }
}
