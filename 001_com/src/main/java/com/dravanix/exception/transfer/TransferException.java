/*
 * Checked: thrown when an upload or download transfer cannot go on, for example because a ticket
 * or file is missing, belongs to another user, or is in the wrong state.
 */
package com.dravanix.exception.transfer;

public class TransferException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransferException(String message) {
        super(message);
    }

    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
