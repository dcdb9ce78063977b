/*
 * Checked: thrown when a recipient address resolves to no user. The address is kept apart from
 * the message, so callers can log it masked.
 */
package com.dravanix.exception;

import lombok.Getter;

@Getter
public class RecipientNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String address;

    /**
     * The message does not repeat the address; it is available through {@link #getAddress()}.
     */
    public RecipientNotFoundException(String address) {
        this("Recipient not found", address);
    }

    public RecipientNotFoundException(String message, String address) {
        super(message);
        this.address = address;
    }
}
