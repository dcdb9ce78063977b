/*
 * Checks the form of values that arrive as text: e-mail addresses, URLs, UUIDs and whole numbers.
 * Each check answers false for null instead of throwing, so it can guard input directly.
 */
package com.dravanix.util;

import java.util.regex.Pattern;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.UrlValidator;

public final class ValidationUtil {

    /**
     * The canonical text form of a UUID: 8-4-4-4-12 hexadecimal digits.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * Server addresses such as http://localhost:8080 are local, so local URLs are allowed.
     */
    private static final UrlValidator URL_VALIDATOR =
            new UrlValidator(new String[] {"http", "https"}, UrlValidator.ALLOW_LOCAL_URLS);

    private ValidationUtil() {
    }

    /**
     * Whether the text is an e-mail address with a valid local part and a domain with a valid
     * top-level domain; surrounding whitespace makes it invalid.
     */
    public static boolean isEmailValid(String email) {
        return email != null && EmailValidator.getInstance().isValid(email);
    }

    /**
     * Whether the text is an absolute http or https URL.
     */
    public static boolean isUrlValid(String url) {
        return url != null && URL_VALIDATOR.isValid(url);
    }

    public static boolean isValidUUID(String uuid) {
        return uuid != null && UUID_PATTERN.matcher(uuid).matches();
    }

    /**
     * Whether Integer.parseInt accepts the text.
     */
    public static boolean isParsableToInt(String value) {
        if (value == null) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
