/*
 * Checked: thrown when a share cannot be created because its name is reserved by the server.
 */
package com.dravanix.exception;

public class ShareNameIsReservedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShareNameIsReservedException(String message) {
        super(message);
    }
}
