/*
 * Unchecked: thrown when the logged-in user neither received nor sent the mail asked for. As an
 * access denial it is answered with 401 or 403 like any other; it keeps the (anonymized) address
 * of the user apart from the message.
 */
package com.dravanix.exception;

import lombok.Getter;

import org.springframework.security.access.AccessDeniedException;

@Getter
public class MailAccessDeniedException extends AccessDeniedException {

    private static final long serialVersionUID = 1L;

    private final String address;

    public MailAccessDeniedException(String address, String message) {
        super(message);
        this.address = address;
    }
}
