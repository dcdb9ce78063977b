/*
 * Guesses the language of a message's text and turns it into a Locale, or returns null when the
 * feature is off, the text is too short, or the guess is not clearly ahead. URLs are blanked out
 * first, the remaining letters are counted, and a detector scores the text against models for
 * seven languages. The gap between the best and second-best language must then clear a threshold
 * that depends on word count. The models are shared by all calls and loaded lazily through a
 * holder class.
 */
package com.dravanix.server.util.i18n;

import com.dravanix.config.application.LoadConfigService;
import com.jlpka.langidentify.Detector;
import com.jlpka.langidentify.Language;
import com.jlpka.langidentify.Model;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(10)
@Log4j2
@RequiredArgsConstructor
public class GuessLocaleResolver implements IMessageLocaleResolver {

    /**
     * The minimum number of Unicode letters a message must contain to be analyzed at all. Shorter messages are
     * left untouched.
     */
    static final int MIN_LETTERS = 10;

    /**
     * URLs are stripped before detection, as they are not language-specific.
     */
    private static final Pattern URL = Pattern.compile("(?iU)\\b(?:https?://|www\\.)\\S+");

    /**
     * Messages with up to this many words are considered short and use a lower minimum gap.
     */
    private static final int SHORT_TEXT_MAX_WORDS = 3;

    /**
     * Minimum separation between the best and the second best language.
     * Lower for short texts, higher for longer texts.
     */
    private static final double SHORT_TEXT_MIN_GAP = 0.045;

    private static final double LONG_TEXT_MIN_GAP = 0.1;

    private final LoadConfigService loadConfigService;

    /** The language models are only loaded once the feature is actually used. */
    private static final class ModelHolder {

        /**
         * The JVM initializes this field only on the first access to ModelHolder.MODEL, which is
         * the first resolve call that passes the letter check. A load failure therefore surfaces
         * there as an initializer error, not at bean creation.
         */
        static final Model MODEL = loadModel();
    }

    static Model loadModel() {
        try {
            // Restricting the model to these seven languages means any other language is either
            // forced onto one of them or reported as UNKNOWN.
            return Model.loadLite(List.of(
                Language.ENGLISH, Language.FRENCH, Language.GERMAN, Language.POLISH,
                Language.SPANISH, Language.CZECH, Language.CROATIAN));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load notification language models", e);
        }
    }

    public boolean isEnabled() {
        return loadConfigService
            .loadValueBooleanPrimitive("dravanix.notification.template.email.language.autodetect.enabled");
    }

    @Override
    public Locale resolve(final String message) {
        if (!isEnabled() || message == null) {
            return null;
        }
        // URLs are replaced with a space rather than removed, so the words on either side are not
        // glued together.
        final var textOnly = URL.matcher(message).replaceAll(" ");
        final var letters = textOnly.codePoints().filter(Character::isLetter).limit(MIN_LETTERS).count();
        if (letters < MIN_LETTERS) {
            return null;
        }
        // Each call builds its own Detector over the shared model, so per-detection results are
        // never reused between messages.
        final var detector = new Detector(ModelHolder.MODEL);
        detector.setAccuracyParams(1, 1, ModelHolder.MODEL.getMaxNgram(), true);
        final var language = detector.detect(textOnly);
        final var results = detector.results();
        // A three-word message needs a gap of at least 0.045, while a four-word message needs at
        // least 0.1.
        final var minGap = results.scores.numWords <= SHORT_TEXT_MAX_WORDS ? SHORT_TEXT_MIN_GAP : LONG_TEXT_MIN_GAP;
        if (language == Language.UNKNOWN || results.gap < minGap) {
            return null;
        }
        log.debug("Automatically detected language '{}'", language.isoCode());
        // The detector's ISO code is passed straight through as a language tag.
        return Locale.forLanguageTag(language.isoCode());
    }
}
