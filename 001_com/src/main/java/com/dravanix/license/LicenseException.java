/*
 * Checked: thrown when a licence key cannot be read, is invalid, or cannot be switched to.
 */
package com.dravanix.license;

public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
