/*
 * Thrown when a two-factor code cannot be sent or checked: an unusable phone number, a failed
 * sending, or too many failed attempts.
 */
package com.dravanix.server.manager.notification.exception;

public class TfaRuntimeException extends RuntimeException {

    public TfaRuntimeException(final String message) {
        super(message);
    }
}
