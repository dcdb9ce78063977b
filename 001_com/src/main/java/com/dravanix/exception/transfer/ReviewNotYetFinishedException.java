/*
 * Checked: thrown when files of a share are requested for download while the share's review
 * failed or has not completed yet.
 */
package com.dravanix.exception.transfer;

public class ReviewNotYetFinishedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReviewNotYetFinishedException(String message) {
        super(message);
    }

    public ReviewNotYetFinishedException(String message, Throwable cause) {
        super(message, cause);
    }
}
