/*
 * Checked: thrown when recipients cannot be added to a delivery share, for example because the
 * share has expired or a recipient address could not be resolved.
 */
package com.dravanix.exception;

public class InviteUserToShareException extends Exception {

    private static final long serialVersionUID = 1L;

    public InviteUserToShareException(String message) {
        super(message);
    }

    public InviteUserToShareException(String message, Throwable cause) {
        super(message, cause);
    }
}
