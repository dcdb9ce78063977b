/*
 * Stand-in for com.jlpka.langidentify's Detector, which is not served: detects the language of a
 * text with the Optimaize detector of its Model. The best language is the one of highest
 * probability, the gap its lead over the second (the whole probability when there is no second),
 * and the word count that of the whitespace-separated words holding a letter.
 */
package com.jlpka.langidentify;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.util.Arrays;
import java.util.List;

public class Detector {

    private final Model model;
    private Results results;

    public Detector(Model model) {
        this.model = model;
    }

    /**
     * The Optimaize detector has no such tuning; the call is accepted and changes nothing.
     */
    public void setAccuracyParams(int minNgram, int stride, int maxNgram, boolean useTopNgrams) {
    }

    public Language detect(String text) {
        List<DetectedLanguage> probabilities = model.languageDetector()
                .getProbabilities(CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
        double best = probabilities.isEmpty() ? 0 : probabilities.get(0).getProbability();
        double second = probabilities.size() < 2 ? 0 : probabilities.get(1).getProbability();
        int numWords = (int) Arrays.stream(text.trim().split("\\s+")).filter(word -> word.codePoints().anyMatch(Character::isLetter)).count();
        results = new Results(new Scores(numWords), best - second);
        if (probabilities.isEmpty()) {
            return Language.UNKNOWN;
        }
        String isoCode = probabilities.get(0).getLocale().getLanguage();
        return Arrays.stream(Language.values()).filter(language -> language.isoCode().equals(isoCode)).findFirst().orElse(Language.UNKNOWN);
    }

    /**
     * The results of the last detect call.
     */
    public Results results() {
        return results;
    }

    public static final class Results {

        public final Scores scores;
        public final double gap;

        Results(Scores scores, double gap) {
            this.scores = scores;
            this.gap = gap;
        }
    }

    public static final class Scores {

        public final int numWords;

        Scores(int numWords) {
            this.numWords = numWords;
        }
    }
}
