/*
 * Checked: thrown when a request names a custom field by a uuid that its SecuForm does not hold.
 * The uuid is kept apart from the message.
 */
package com.dravanix.exception;

import lombok.Getter;

@Getter
public class CustomFieldNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String uuid;

    public CustomFieldNotFoundException(String message, String uuid) {
        super(message);
        this.uuid = uuid;
    }
}
