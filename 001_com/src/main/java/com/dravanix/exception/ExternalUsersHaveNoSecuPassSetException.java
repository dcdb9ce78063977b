/*
 * Checked: thrown when a message of security level NIL is addressed to external recipients who
 * have no SecuPass set. The deliver methods list it in noRollbackFor, so work done before it is
 * thrown is still committed.
 */
package com.dravanix.exception;

public class ExternalUsersHaveNoSecuPassSetException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExternalUsersHaveNoSecuPassSetException(String message) {
        super(message);
    }
}
