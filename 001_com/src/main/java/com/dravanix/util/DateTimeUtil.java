/*
 * Static helpers for epoch-millisecond timestamps and durations: the bounds of a calendar month,
 * conversion between days and milliseconds, a fixed, language-independent date-time text and
 * parsing of a configured duration. Calendar work uses the JVM's default time zone.
 */
package com.dravanix.util;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

public final class DateTimeUtil {

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateTimeUtil() {
    }

    /**
     * The first millisecond of the month (month 1 to 12), the 1st at 00:00:00.000 in the default
     * zone. An invalid month throws DateTimeException.
     */
    public static long calculateFirstSecondOfMonth(int month, int year) {
        final ZoneId zone = ZoneId.systemDefault();
        return YearMonth.of(year, month).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * The last millisecond of the month (month 1 to 12), 23:59:59.999 on its last day in the
     * default zone: one before the first millisecond of the next month, so consecutive months
     * leave no gap.
     */
    public static long calculateLastSecondOfMonth(int month, int year) {
        final ZoneId zone = ZoneId.systemDefault();
        return YearMonth.of(year, month).plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L;
    }

    /**
     * Overflow throws ArithmeticException.
     */
    public static long daysToMillis(long days) {
        return Duration.ofDays(days).toMillis();
    }

    /**
     * Whole days only: the rest is dropped, so 1.5 days of milliseconds give 1. A result beyond int
     * range throws ArithmeticException.
     */
    public static int millisToDays(long millis) {
        return Math.toIntExact(TimeUnit.MILLISECONDS.toDays(millis));
    }

    /**
     * The timestamp as "yyyy-MM-dd HH:mm:ss" in the default zone, the same text whatever the
     * reader's language; 0 gives "1970-01-01 00:00:00" when the zone is UTC.
     */
    public static String getDateTime(long timestamp) {
        return DATE_TIME_FORMATTER.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()));
    }

    /**
     * Reads a duration written as a whole number of milliseconds, such as "86400000"; surrounding
     * whitespace is ignored.
     *
     * @throws IllegalArgumentException when the value is null or blank, or too large for a long
     * @throws ParseException when the value holds anything but digits, a sign included
     */
    public static long stringToMillis(String value) throws ParseException {
        Assert.notNull(value, "Duration must not be null");
        Assert.isTrue(!value.isBlank(), "Duration must not be blank");
        final String digits = value.strip();
        final int offset = value.indexOf(digits);
        for (int i = 0; i < digits.length(); i++) {
            final char c = digits.charAt(i);
            if (c < '0' || c > '9') {
                throw new ParseException("Duration is not a whole number of milliseconds: " + value, offset + i);
            }
        }
        // Only too many digits can fail here; NumberFormatException is an IllegalArgumentException.
        return Long.parseLong(digits);
    }
}
