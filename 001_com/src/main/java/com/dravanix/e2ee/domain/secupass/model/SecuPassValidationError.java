/*
 * A SecuPass operation refused for an input that is not valid.
 */
package com.dravanix.e2ee.domain.secupass.model;

public class SecuPassValidationError extends SecuPassError {

    private SecuPassValidationError(SecuPassValidationErrorCode reason) {
        super(reason);
    }

    public static SecuPassValidationError from(SecuPassValidationErrorCode reason) {
        return new SecuPassValidationError(reason);
    }
}
