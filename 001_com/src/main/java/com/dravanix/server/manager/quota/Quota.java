/*
 * A storage quota in bytes, where a negative value means unlimited. It is set either as a byte
 * count or as a configuration text such as "100GB", "1.5 TB", "500MB" or "1024"; units are
 * binary (1 KB = 1024 bytes) and case does not matter. An empty text or any negative number,
 * such as the configured "-1", means unlimited. The global quota is a shared bean; group quotas
 * are built per user from the configured text.
 */
package com.dravanix.server.manager.quota;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class Quota {

    /**
     * The byte count that stands for "no limit".
     */
    public static final long UNLIMITED = -1L;

    /**
     * A number, optionally with a fraction, followed by an optional unit.
     */
    private static final Pattern QUOTA_TEXT = Pattern.compile("([+-]?\\d+(?:[.,]\\d+)?)\\s*([KMGTP]?B?)");

    private long quotaAsBytes = UNLIMITED;

    /**
     * Parses the quota text as {@link #setQuotaAsString(String)} does.
     */
    public Quota(String quota) {
        setQuotaAsString(quota);
    }

    public void setQuotaAsBytes(long quotaAsBytes) {
        this.quotaAsBytes = quotaAsBytes < 0 ? UNLIMITED : quotaAsBytes;
    }

    /**
     * Sets the quota from text. Null, blank and negative values mean unlimited; "10GB" gives
     * 10737418240 bytes, "1.5 KB" gives 1536. Fractions of a byte are rounded down.
     *
     * @throws IllegalArgumentException if the text is no quota
     */
    public void setQuotaAsString(String quota) {
        if (quota == null || quota.isBlank()) {
            this.quotaAsBytes = UNLIMITED;
            return;
        }
        final Matcher matcher = QUOTA_TEXT.matcher(quota.trim().toUpperCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a storage quota: '" + quota + "'");
        }
        final BigDecimal amount = new BigDecimal(matcher.group(1).replace(',', '.'));
        if (amount.signum() < 0) {
            this.quotaAsBytes = UNLIMITED;
            return;
        }
        final BigDecimal bytes = amount.multiply(BigDecimal.valueOf(unitFactor(matcher.group(2))))
                .setScale(0, RoundingMode.DOWN);
        try {
            this.quotaAsBytes = bytes.longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Storage quota '" + quota + "' is too large", e);
        }
    }

    /**
     * Whether no limit applies.
     */
    public boolean isUnlimited() {
        return quotaAsBytes < 0;
    }

    /**
     * Whether the given number of bytes is above the quota; reaching it exactly is still allowed,
     * and an unlimited quota is never exceeded.
     */
    public boolean willQuotaBeExceeded(long bytes) {
        return !isUnlimited() && bytes > quotaAsBytes;
    }

    private static long unitFactor(String unit) {
        return switch (unit) {
            case "", "B" -> 1L;
            case "K", "KB" -> 1L << 10;
            case "M", "MB" -> 1L << 20;
            case "G", "GB" -> 1L << 30;
            case "T", "TB" -> 1L << 40;
            case "P", "PB" -> 1L << 50;
            default -> throw new IllegalArgumentException("Unknown storage unit '" + unit + "'");
        };
    }
}
