/*
 * Checked: a transfer ticket authorization voter refused the ticket to the acting user.
 */
package com.dravanix.exception.transfer;

public class TransferAuthorizationFailedException extends TransferException {

    private static final long serialVersionUID = 1L;

    public TransferAuthorizationFailedException(String message) {
        super(message);
    }
}
