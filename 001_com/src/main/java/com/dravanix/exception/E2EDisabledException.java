/*
 * Checked: thrown when a SecuForm that only accepts end-to-end enabled recipients is given a
 * recipient that is not. The identifier names the refused recipient (or several, joined) apart
 * from the message.
 */
package com.dravanix.exception;

import lombok.Getter;

@Getter
public class E2EDisabledException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String identifier;

    public E2EDisabledException(String message, String identifier) {
        super(message);
        this.identifier = identifier;
    }
}
