/*
 * File sizes as text and back, and the last lines of a text file. Sizes use binary units
 * (1 KB = 1024 bytes) in both directions, so a size printed by bytesToString parses back to about
 * the same byte count.
 */
package com.dravanix.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.ReversedLinesFileReader;

public final class FileUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /**
     * A number, optionally signed and with a fraction ('.' or ','), then an optional unit such as
     * "M", "MB" or "B"; blanks may stand between them.
     */
    private static final Pattern SIZE_TEXT = Pattern.compile("([+-]?\\d+(?:[.,]\\d+)?)\\s*([KMGTPE]?B?)");

    private FileUtil() {
    }

    /**
     * Formats a byte count with the largest unit that keeps the number at or above 1 and one
     * decimal: 512 gives "512 B", 1536 gives "1.5 KB", 10485760 gives "10.0 MB". Negative counts
     * keep their sign. The decimal separator is always '.'.
     */
    public static String bytesToString(long bytes) {
        return bytesToString(bytes, Locale.ROOT);
    }

    /**
     * Like {@link #bytesToString(long)}, with the decimal separator of the given locale, so
     * Locale.GERMAN gives "1,5 KB". A null locale counts as Locale.ROOT.
     */
    public static String bytesToString(long bytes, Locale locale) {
        // BigDecimal keeps Long.MIN_VALUE exact when the sign is dropped.
        BigDecimal amount = BigDecimal.valueOf(bytes).abs();
        BigDecimal unitSize = BigDecimal.valueOf(1024);
        int unit = 0;
        while (amount.compareTo(unitSize) >= 0 && unit < UNITS.length - 1) {
            amount = amount.divide(unitSize);
            unit++;
        }
        String sign = bytes < 0 ? "-" : "";
        if (unit == 0) {
            return sign + amount.toPlainString() + " " + UNITS[0];
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale != null ? locale : Locale.ROOT);
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return sign + format.format(amount) + " " + UNITS[unit];
    }

    /**
     * Parses a size text into bytes: "150MB" gives 157286400, "1.5 kb" gives 1536, "1024" and
     * "1024B" give 1024. Case does not matter and fractions of a byte are rounded down.
     *
     * @throws IllegalArgumentException if the text is null or no size
     */
    public static long parseToBytes(String size) {
        if (size == null) {
            throw new IllegalArgumentException("Not a data size: null");
        }
        Matcher matcher = SIZE_TEXT.matcher(size.trim().toUpperCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a data size: '" + size + "'");
        }
        BigDecimal amount = new BigDecimal(matcher.group(1).replace(',', '.'));
        String unit = matcher.group(2);
        int exponent = unit.isEmpty() || "B".equals(unit) ? 0 : "KMGTPE".indexOf(unit.charAt(0)) + 1;
        BigDecimal bytes = amount.multiply(BigDecimal.valueOf(1024).pow(exponent)).setScale(0, RoundingMode.DOWN);
        try {
            return bytes.longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Data size '" + size + "' is too large", e);
        }
    }

    /**
     * Reads up to the last maxLines lines of a UTF-8 text file, in file order; a limit below 1
     * gives an empty list. Only the end of the file is read, however large the file is.
     */
    public static List<String> tailFile(Path file, int maxLines) throws IOException {
        if (maxLines < 1) {
            return Collections.emptyList();
        }
        try (ReversedLinesFileReader reader = ReversedLinesFileReader.builder()
                .setPath(file)
                .setCharset(StandardCharsets.UTF_8)
                .get()) {
            // The reader delivers the last line first.
            List<String> lines = reader.readLines(maxLines);
            Collections.reverse(lines);
            return lines;
        }
    }
}
