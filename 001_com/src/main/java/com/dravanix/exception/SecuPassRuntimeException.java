/*
 * Unchecked: a user's SecuPass cannot be changed in its current state, for example while its
 * public key is locked by a change already under way.
 */
package com.dravanix.exception;

public class SecuPassRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SecuPassRuntimeException(String message) {
        super(message);
    }
}
