/*
 * Checked: the segment transfer cache of a ticket is in use by another request, so this one can't
 * borrow it now.
 */
package com.dravanix.exception.transfer;

public class TransferCacheLockedException extends TransferException {

    private static final long serialVersionUID = 1L;

    public TransferCacheLockedException(String message) {
        super(message);
    }
}
