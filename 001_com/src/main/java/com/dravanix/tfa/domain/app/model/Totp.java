/*
 * Time-based one-time passwords after RFC 6238: an HMAC (RFC 4226 truncation) over the number of
 * periods since the epoch. A code is accepted within delayWindow periods before or after now.
 */
package com.dravanix.tfa.domain.app.model;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @param algorithm SHA1, SHA256 or SHA512
 * @param digits length of a code
 * @param periodSeconds seconds a code is valid
 * @param delayWindow periods accepted before and after the current one
 */
public record Totp(String algorithm, int digits, int periodSeconds, int delayWindow) {

    private static final int[] POWERS_OF_TEN = {1, 10, 100, 1_000, 10_000, 100_000, 1_000_000, 10_000_000, 100_000_000};

    /**
     * The code for the given period counter.
     */
    public String code(final byte[] secret, final long counter) {
        try {
            String macAlgorithm = "Hmac" + algorithm.toUpperCase(Locale.ROOT);
            Mac mac = Mac.getInstance(macAlgorithm);
            mac.init(new SecretKeySpec(secret, macAlgorithm));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24)
                    | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);
            return String.format("%0" + digits + "d", binary % POWERS_OF_TEN[digits]);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TOTP algorithm " + algorithm + " is not available", e);
        }
    }

    public long counterAt(final Instant time) {
        return time.getEpochSecond() / periodSeconds;
    }

    /**
     * Whether the input is the code of the current period or of one within the delay window.
     */
    public boolean matches(final byte[] secret, final String input, final Instant now) {
        if (input == null) {
            return false;
        }
        byte[] given = input.strip().getBytes(StandardCharsets.UTF_8);
        long current = counterAt(now);
        boolean matched = false;
        for (long counter = current - delayWindow; counter <= current + delayWindow; counter++) {
            matched |= MessageDigest.isEqual(code(secret, counter).getBytes(StandardCharsets.UTF_8), given);
        }
        return matched;
    }
}
