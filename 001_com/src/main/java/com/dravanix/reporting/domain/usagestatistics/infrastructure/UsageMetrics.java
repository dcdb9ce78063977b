/*
 * Holds the last statistics computed for a group of gauges and when that happened. Gauges read from
 * it and give NaN until a first computation succeeded.
 */
package com.dravanix.reporting.domain.usagestatistics.infrastructure;

import java.time.Instant;
import java.util.function.ToDoubleFunction;

public class UsageMetrics<T> {

    private volatile T statistics;
    private volatile Instant lastSuccess;

    public void update(T statistics) {
        this.statistics = statistics;
        this.lastSuccess = Instant.now();
    }

    public double read(ToDoubleFunction<T> extractor) {
        T current = statistics;
        return current == null ? Double.NaN : extractor.applyAsDouble(current);
    }

    public double readLastSuccessEpochSeconds() {
        Instant success = lastSuccess;
        return success == null ? Double.NaN : success.getEpochSecond();
    }
}
