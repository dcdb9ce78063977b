/*
 * Checked: thrown when a file cannot be put on a download ticket because it is deleted or not
 * completely transferred yet.
 */
package com.dravanix.exception.transfer;

public class CannotDownloadFileNodeException extends TransferException {

    private static final long serialVersionUID = 1L;

    public CannotDownloadFileNodeException(String message) {
        super(message);
    }
}
