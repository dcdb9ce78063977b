/*
 * Thrown when an account is to be created for a text that is no valid e-mail address. The
 * message keeps the address masked, since it ends up in logs.
 */
package com.dravanix.server.manager.user;

import com.dravanix.util.LogMaskingUtil;

public class InvalidEmailException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidEmailException(String email) {
        super("Invalid e-mail address: " + LogMaskingUtil.anonymizeEmail(email));
    }
}
