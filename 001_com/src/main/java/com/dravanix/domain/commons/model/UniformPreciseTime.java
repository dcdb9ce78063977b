/*
 * A point in time as servers exchange it: an instant in UTC cut to microseconds, the precision
 * the database and peer servers keep, so the same moment compares equal wherever it travels.
 */
package com.dravanix.domain.commons.model;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public record UniformPreciseTime(Instant instant) {

    public UniformPreciseTime {
        instant = instant.truncatedTo(ChronoUnit.MICROS);
    }

    public static UniformPreciseTime now() {
        return new UniformPreciseTime(Instant.now());
    }

    public long toEpochMilli() {
        return instant.toEpochMilli();
    }
}
