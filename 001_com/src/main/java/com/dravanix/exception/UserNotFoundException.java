/*
 * Checked: thrown when a lookup by uuid, username or e-mail address finds no user. The identifier
 * that was looked up is kept apart from the message; callers pass it masked where it is an address.
 */
package com.dravanix.exception;

import lombok.Getter;

@Getter
public class UserNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String identifier;

    public UserNotFoundException(String identifier, String message) {
        super(message);
        this.identifier = identifier;
    }
}
