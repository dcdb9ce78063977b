/*
 * Checked: thrown when a download ticket for a delivery is requested while the logged-in user
 * still has to accept the delivery's download disclaimer. A DownloadException, so callers that
 * handle failed delivery downloads handle it too.
 */
package com.dravanix.exception;

public class DisclaimerNotAcceptedException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public DisclaimerNotAcceptedException(String message) {
        super(message);
    }
}
