/*
 * Checked: thrown when a download ticket for a delivery cannot be created or found, for example
 * because the delivery does not exist or the underlying transfer failed.
 */
package com.dravanix.exception;

public class DownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
