/*
 * Checked: thrown when creating a share would exceed the number of shares the licence allows.
 */
package com.dravanix.exception;

public class LicensedNumberOfSharesExceededException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicensedNumberOfSharesExceededException(String message) {
        super(message);
    }
}
