/*
 * The rule for the identifier a login names, a username or an e-mail address: both are stored in
 * columns of 255 characters, so a longer identifier can match no account. Such identifiers are
 * refused before any lookup and are not counted by the brute-force and captcha bookkeeping.
 */
package com.dravanix.server.authentication;

public final class AuthenticationIdentifierPolicy {

    /**
     * The length of the username and address columns of the user table.
     */
    public static final int MAX_IDENTIFIER_LENGTH = 255;

    private AuthenticationIdentifierPolicy() {
    }

    /**
     * Whether the identifier is longer than any stored username or address; null is not.
     */
    public static boolean isTooLong(String identifier) {
        return identifier != null && identifier.length() > MAX_IDENTIFIER_LENGTH;
    }

    /**
     * The identifier as the login form hands it on: trimmed, and empty for null.
     */
    public static String normalizeFormIdentifier(String identifier) {
        return identifier == null ? "" : identifier.trim();
    }
}
