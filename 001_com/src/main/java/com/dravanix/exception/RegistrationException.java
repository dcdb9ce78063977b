/*
 * Checked: thrown when a file cannot be registered in a share, for example because its segment
 * layout cannot be calculated or the user may not add files to the share.
 */
package com.dravanix.exception;

public class RegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistrationException(String message) {
        super(message);
    }

    public RegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
