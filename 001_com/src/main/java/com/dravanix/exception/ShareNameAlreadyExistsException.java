/*
 * Checked: thrown when a share cannot be created because its name is already taken.
 */
package com.dravanix.exception;

public class ShareNameAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShareNameAlreadyExistsException(String message) {
        super(message);
    }
}
