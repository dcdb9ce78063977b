/*
 * Unchecked: a change to a user's end-to-end encryption keys is not allowed, for example the
 * SecuPass of a user who has a SecuPass V3.
 */
package com.dravanix.exception;

public class CryptoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CryptoRuntimeException(String message) {
        super(message);
    }
}
