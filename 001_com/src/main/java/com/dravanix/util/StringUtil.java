/*
 * String helpers shared across the server.
 */
package com.dravanix.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The UTF-8 bytes of the value in Base64; null gives null.
     */
    public static String toBase64(String value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
