/*
 * Counts captcha events in Micrometer, one counter for each provider and outcome pair, all created
 * when the component is built. Callers use the record methods, which choose an outcome and find
 * the matching counter through a "provider/outcome" lookup key.
 */
package com.dravanix.server.manager.captcha;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Counts how the captcha protection behaves, split by provider and outcome.
 *
 * <p>Every (provider, outcome) series is registered at startup and sits at zero until it happens,
 * so a never-used provider or an outcome that has not fired yet still shows up. Cardinality is
 * two providers times five outcomes and fixed.
 *
 * <p>No ids, identifiers, IP addresses or payloads ever become labels: only these low-cardinality
 * values.
 */
@Component
public class CaptchaMetrics {

    /**
     * The metric name all ten counters share; they differ only in their provider and outcome tags.
     */
    static final String CAPTCHA_OUTCOMES = "dravanix.security.captcha.outcomes";
    static final String PROVIDER = "provider";
    static final String OUTCOME = "outcome";

    /**
     * Callers must pass one of these two providers. No other value has a counter to find.
     */
    public static final String PROVIDER_ALTCHA = "altcha";
    public static final String PROVIDER_KAPTCHA = "kaptcha";

    // A challenge was handed out.
    static final String CHALLENGE_ISSUED = "challenge_issued";
    /**
     * SOLVED and FAILED are used only by recordAnswer, which picks one from its boolean.
     */
    static final String SOLVED = "solved";
    static final String FAILED = "failed";
    // The testing-stage bypass was used instead of a real verification.
    static final String BYPASSED_TESTING = "bypassed_testing";
    // The login path refused a request because no captcha answer was supplied. Not the same as FAILED:
    // that is a wrong answer, this is an omitted one.
    static final String REQUIRED = "required";

    /**
     * Two providers times five outcomes gives the ten counters made in the constructor.
     */
    static final List<String> PROVIDERS = List.of(PROVIDER_ALTCHA, PROVIDER_KAPTCHA);
    static final List<String> OUTCOMES = List.of(
            CHALLENGE_ISSUED, SOLVED, FAILED, BYPASSED_TESTING, REQUIRED);

    private static final String DESCRIPTION = "Captcha challenges issued, answers checked and login attempts refused for a missing captcha";

    /**
     * Filled once in the constructor and only read afterwards. It is keyed by key(provider,
     * outcome).
     */
    private final Map<String, Counter> counters = new HashMap<>();

    public CaptchaMetrics(final MeterRegistry registry) {
        for (final String provider : PROVIDERS) {
            for (final String outcome : OUTCOMES) {
                // Each counter is registered with the registry right away, so every series exists
                // at zero before its first event.
                this.counters.put(key(provider, outcome), Counter
                        .builder(CAPTCHA_OUTCOMES)
                        .tag(PROVIDER, provider)
                        .tag(OUTCOME, outcome)
                        .description(DESCRIPTION)
                        .register(registry));
            }
        }
    }

    public void recordChallengeIssued(final String provider) {
        this.increment(provider, CHALLENGE_ISSUED);
    }

    /**
     * true counts as "solved", false as "failed".
     */
    public void recordAnswer(final String provider, final boolean solved) {
        this.increment(provider, solved ? SOLVED : FAILED);
    }

    public void recordTestingBypass(final String provider) {
        this.increment(provider, BYPASSED_TESTING);
    }

    public void recordRequired(final String provider) {
        this.increment(provider, REQUIRED);
    }

    /**
     * Works only for a provider from PROVIDERS and an outcome from OUTCOMES, because no other key
     * has a counter.
     */
    private void increment(final String provider, final String outcome) {
        this.counters.get(key(provider, outcome)).increment();
    }

    /**
     * For example, key("kaptcha", "solved") gives "kaptcha/solved".
     */
    private static String key(final String provider, final String outcome) {
        return provider + '/' + outcome;
    }
}
