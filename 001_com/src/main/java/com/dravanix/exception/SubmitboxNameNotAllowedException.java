/*
 * Checked: thrown when a submit box name is blank or contains characters other than letters and
 * digits.
 */
package com.dravanix.exception;

public class SubmitboxNameNotAllowedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SubmitboxNameNotAllowedException(String message) {
        super(message);
    }
}
