/*
 * Checked: thrown when an entity looked up by its id or uuid does not exist, for example the
 * delivery whose notification is to be sent again.
 */
package com.dravanix.exception;

public class EntityByIdNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntityByIdNotFoundException(String message) {
        super(message);
    }
}
