/*
 * Ends a login because the licence does not allow it; the login audit records it as
 * LICENSE_INVALID.
 */
package com.dravanix.server.authentication.exception.aborting;

public class LicenseAuthenticationException extends LoginAbortingAuthenticationException {

    public LicenseAuthenticationException(final String message) {
        super(message);
    }
}
