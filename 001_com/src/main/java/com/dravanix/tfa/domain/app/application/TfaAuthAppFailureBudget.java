/*
 * Counts wrong authenticator-app codes per user in a fixed window that starts with the first wrong
 * code. Once the count reaches the allowed maximum, codes are refused unchecked until the window
 * ends or a correct code resets it.
 */
package com.dravanix.tfa.domain.app.application;

import com.hazelcast.map.IMap;

import java.time.Clock;
import java.time.Duration;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TfaAuthAppFailureBudget {

    private final IMap<String, TfaAuthAppFailures> failures;
    private final Clock clock;
    private final Duration window;

    public boolean isExhausted(final String userUuid, final int maxFailures) {
        TfaAuthAppFailures current = failures.get(userUuid);
        return current != null && !current.isExpiredAt(clock.millis()) && current.count() >= maxFailures;
    }

    public void recordFailure(final String userUuid) {
        long now = clock.millis();
        failures.compute(userUuid, (_, current) -> current == null || current.isExpiredAt(now)
                ? new TfaAuthAppFailures(1, now, now + window.toMillis())
                : new TfaAuthAppFailures(current.count() + 1, current.startedAt(), current.expiresAt()));
    }

    public void reset(final String userUuid) {
        failures.delete(userUuid);
    }
}
