/*
 * The meters of the brute-force protection: counted failures and tracked identifiers, triggered
 * protections with their duration and outcome, the notifications and lock actions they led to,
 * cleared counters, unlocks and logins that succeeded after many failures. All meter names start
 * with dravanix.security.bruteforce; labels such as reasons and outcomes become tags.
 */
package com.dravanix.server.manager.bruteforce;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class BruteForceMetrics {

    private static final String PREFIX = "dravanix.security.bruteforce.";

    private final MeterRegistry meterRegistry;

    /**
     * Reports the number of keys the failure map holds.
     */
    public void monitorActiveIdentifiers(Map<?, ?> failures) {
        Gauge.builder(PREFIX + "active.identifiers", failures, Map::size)
                .description("Identifiers with counted login failures")
                .register(meterRegistry);
    }

    public void recordFailureRegistered() {
        meterRegistry.counter(PREFIX + "failures").increment();
    }

    /**
     * Counts a failure that started a new chain for its key.
     */
    public void recordTrackingStarted() {
        meterRegistry.counter(PREFIX + "tracking.started").increment();
    }

    /**
     * Records how long a chain took from its first failure to passing the maximum.
     */
    public void recordThresholdCrossing(long millisSinceFirstFailure) {
        Timer.builder(PREFIX + "threshold.crossing")
                .register(meterRegistry)
                .record(Duration.ofMillis(millisSinceFirstFailure));
    }

    /**
     * Counts a triggered protection and the failed attempts that triggered it.
     */
    public void recordProtectionTriggered(int failedAttempts) {
        meterRegistry.counter(PREFIX + "protection.triggered").increment();
        DistributionSummary.builder(PREFIX + "protection.attempts")
                .register(meterRegistry)
                .record(failedAttempts);
    }

    public Timer.Sample startProtectionTimer() {
        return Timer.start(meterRegistry);
    }

    public void stopProtectionTimer(Timer.Sample sample) {
        sample.stop(Timer.builder(PREFIX + "protection.duration").register(meterRegistry));
    }

    /**
     * Counts how a protection ended, e.g. "committed" or "rolled_back".
     */
    public void recordProtectionCompletion(String status) {
        meterRegistry.counter(PREFIX + "protection.completion", "status", status).increment();
    }

    /**
     * Counts a notification about a protection, by recipient ("admin" or "user") and outcome.
     */
    public void recordNotification(String recipient, String outcome) {
        meterRegistry.counter(PREFIX + "notifications", "recipient", recipient, "outcome", outcome).increment();
    }

    /**
     * Counts what a protection did to the account, e.g. "locked_temporarily" or "skipped_saml".
     */
    public void recordLockAction(String action) {
        meterRegistry.counter(PREFIX + "lock.actions", "action", action).increment();
    }

    /**
     * Counts cleared failure counters by why they were cleared.
     */
    public void recordReset(String reason, long count) {
        meterRegistry.counter(PREFIX + "resets", "reason", reason).increment(count);
    }

    public void recordFailuresBeforeSuccess(int failedAttempts) {
        DistributionSummary.builder(PREFIX + "failures.before.success")
                .register(meterRegistry)
                .record(failedAttempts);
    }

    /**
     * Counts a successful login after more failures than the maximum.
     */
    public void recordRecoveredSuccess() {
        meterRegistry.counter(PREFIX + "recovered.successes").increment();
    }

    /**
     * Records the time from the last failure to the successful login that followed.
     */
    public void recordRecoveryDelay(long millis) {
        Timer.builder(PREFIX + "recovery.delay")
                .register(meterRegistry)
                .record(Duration.ofMillis(Math.max(0L, millis)));
    }

    /**
     * Counts a cleared account lock by why it was cleared.
     */
    public void recordUnlock(String reason) {
        meterRegistry.counter(PREFIX + "unlocks", "reason", reason).increment();
    }

    /**
     * Counts an event of a login, e.g. "rejected_locked" for an attempt on a locked account.
     */
    public void recordAuthenticationEvent(String event) {
        meterRegistry.counter(PREFIX + "authentication.events", "event", event).increment();
    }
}
