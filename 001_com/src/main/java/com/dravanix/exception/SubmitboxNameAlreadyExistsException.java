/*
 * Checked: thrown when a submit box is to be renamed to a name another submit box already uses;
 * submit box names are unique across the server.
 */
package com.dravanix.exception;

public class SubmitboxNameAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    public SubmitboxNameAlreadyExistsException(String message) {
        super(message);
    }
}
