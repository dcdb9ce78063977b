/*
 * Thrown when an account is to be created for an e-mail address that an existing account already
 * holds.
 */
package com.dravanix.server.manager.user;

public class UserAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserAlreadyExistsException() {
        super("A user with this e-mail address already exists");
    }
}
