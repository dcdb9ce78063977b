/*
 * Masks personal data before it is logged. An e-mail address keeps the first character of its
 * local part and its domain, so log lines can still be told apart: "alice@example.org" is logged
 * as "a***@example.org".
 */
package com.dravanix.util;

public final class LogMaskingUtil {

    private static final String MASK = "***";

    private LogMaskingUtil() {
    }

    /**
     * Null stays null and an empty string stays empty; a value without "@" (a username, say) keeps
     * only its first character: "bob" gives "b***".
     */
    public static String anonymizeEmail(String email) {
        if (email == null || email.isEmpty()) {
            return email;
        }
        int at = email.lastIndexOf('@');
        if (at < 0) {
            return email.charAt(0) + MASK;
        }
        String localPart = email.substring(0, at);
        return (localPart.isEmpty() ? "" : localPart.charAt(0)) + MASK + email.substring(at);
    }
}
