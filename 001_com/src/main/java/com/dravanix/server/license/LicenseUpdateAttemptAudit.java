/*
 * Records each license upload attempt by its outcome. Every call increments a Micrometer counter
 * tagged with the outcome, and every outcome except RATE_LIMITED is also logged at WARN on a
 * dedicated audit logger named by LOGGER_NAME.
 */
package com.dravanix.server.license;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

/**
 * Audits attempts to upload a license.
 *
 * <p>Every attempt is counted by its outcome, while log entries are written only for
 * outcomes reached after rate-limiting. Refused attempts therefore cannot flood the log.
 */
@Log4j2(topic = LicenseUpdateAttemptAudit.LOGGER_NAME)
@Component
@RequiredArgsConstructor
public class LicenseUpdateAttemptAudit {
    public enum Outcome {
        /**
         * The request was refused by the rate limit.
         */
        RATE_LIMITED,
        /**
         * The supplied confirmation password was wrong.
         */
        REJECTED_PASSWORD,
        /**
         * The license was rejected.
         */
        REJECTED_LICENSE,
        /**
         * The license was accepted.
         */
        ACCEPTED;

        @Override
        public String toString() {
            // Lowercase names such as rejected_password become both the counter's tag value and
            // the outcome field in the log line.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final String LOGGER_NAME = "com.dravanix.audit.LicenseUpdate";
    final static String ATTEMPTS = "dravanix.security.license.update.attempts";

    private final MeterRegistry meterRegistry;

    /**
     * Counts the attempt, and logs the outcomes reached after rate-limiting at WARN.
     */
    public void record(Outcome outcome) {
        // The registry returns the same counter for the same name and tag, so repeated calls add
        // to one series per outcome.
        meterRegistry.counter(ATTEMPTS, "outcome", outcome.toString()).increment();
        if (outcome != Outcome.RATE_LIMITED) {
            log.warn("security_event=license_update_attempt outcome={}", outcome);
        }
    }
}
