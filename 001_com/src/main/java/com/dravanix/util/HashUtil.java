/*
 * Message digests rendered as lowercase hex strings. "Untyped" means the hex carries no prefix
 * naming the algorithm, so the caller must know which one was used.
 */
package com.dravanix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

public final class HashUtil {

    private HashUtil() {
    }

    /**
     * SHA-512 of the UTF-8 bytes as 128 lowercase hex characters; null gives null.
     */
    public static String createSHA512(String value) {
        return createUntypedHash(value, "SHA-512");
    }

    /**
     * MD5 of the bytes as 32 lowercase hex characters; null gives null. Only for fingerprints
     * such as cache-busting versions, never for anything secret.
     */
    public static String createMD5(byte[] content) {
        return content == null ? null : digestHex(content, "MD5");
    }

    /**
     * Digest of the UTF-8 bytes with the named algorithm (a JCA name such as "SHA-256"), as
     * lowercase hex; null gives null. An unknown algorithm throws IllegalArgumentException.
     */
    public static String createUntypedHash(String value, String algorithm) {
        return value == null ? null : digestHex(value.getBytes(StandardCharsets.UTF_8), algorithm);
    }

    /**
     * Hashes a two-factor code as entered: whitespace is removed and letters are lowercased
     * (generated codes are digits and lowercase letters), then createUntypedHash applies. A null
     * or blank code gives null, which matches no stored code.
     */
    public static String hashTfaCode(String code, String algorithm) {
        if (code == null) {
            return null;
        }
        String normalized = code.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : createUntypedHash(normalized, algorithm);
    }

    private static String digestHex(byte[] bytes, String algorithm) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Hash algorithm '" + algorithm + "' is not available", e);
        }
    }
}
