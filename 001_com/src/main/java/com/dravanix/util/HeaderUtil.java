/*
 * Makes header and request values safe to write into log lines.
 */
package com.dravanix.util;

public final class HeaderUtil {

    /**
     * User agents longer than this are cut, so a crafted header can't flood the logs.
     */
    static final int MAX_USER_AGENT_LENGTH = 256;

    private HeaderUtil() {
    }

    /**
     * Replaces CR, LF and the other control characters by '_', so a value can't forge log lines;
     * null stays null.
     */
    public static String sanitizeForLog(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        value.codePoints().forEach(c -> sb.appendCodePoint(Character.isISOControl(c) ? '_' : c));
        return sb.toString();
    }

    /**
     * Like sanitizeForLog, then cut to MAX_USER_AGENT_LENGTH characters.
     */
    public static String sanitizeUserAgent(String userAgent) {
        String sanitized = sanitizeForLog(userAgent);
        return sanitized != null && sanitized.length() > MAX_USER_AGENT_LENGTH
                ? sanitized.substring(0, MAX_USER_AGENT_LENGTH) : sanitized;
    }
}
