/*
 * Unchecked: thrown when a submit box cannot serve a submission, for example because the sender
 * cannot be resolved, the ticket cannot be created or no security level is permitted.
 */
package com.dravanix.server.manager.submit.exception;

public class SubmitBoxRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SubmitBoxRuntimeException(String message) {
        super(message);
    }

    public SubmitBoxRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
