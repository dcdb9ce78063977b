/*
 * Unchecked: a recipient address of a delivery is not a valid e-mail address. The message names
 * the address.
 */
package com.dravanix.server.manager.delivery.exception;

import com.dravanix.exception.ValidationException;

public class EmailValidationException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public EmailValidationException(String emailAddress) {
        super("Invalid e-mail address [" + emailAddress + "]");
    }
}
