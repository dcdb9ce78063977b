/*
 * Checked: thrown when a user's key pair would be overwritten while end-to-end encryption is on,
 * or registered again when the user already has one. Callers roll back on it explicitly.
 */
package com.dravanix.exception;

public class CannotChangeKeyPairException extends Exception {

    private static final long serialVersionUID = 1L;

    public CannotChangeKeyPairException(String message) {
        super(message);
    }
}
