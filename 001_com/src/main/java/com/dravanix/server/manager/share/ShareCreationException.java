/*
 * Unchecked: a new share could not be saved. It carries the failure that stopped the save as its
 * cause.
 */
package com.dravanix.server.manager.share;

public class ShareCreationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ShareCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
