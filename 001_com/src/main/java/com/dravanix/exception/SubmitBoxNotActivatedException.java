/*
 * Checked: thrown when a submit box is used while it is disabled, either the owner's own box or
 * all submit boxes through the global switch. The box's uuid is kept apart from the message.
 */
package com.dravanix.exception;

import lombok.Getter;

@Getter
public class SubmitBoxNotActivatedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String submitBoxUuid;

    public SubmitBoxNotActivatedException(String message, String submitBoxUuid) {
        super(message);
        this.submitBoxUuid = submitBoxUuid;
    }
}
