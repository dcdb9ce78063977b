/*
 * A delivery password check could not be made because its input was invalid; the failing field
 * and its code go into the REST error answer.
 */
package com.dravanix.secumails.domain.delivery.model;

import com.dravanix.exception.ValidationException;

public class DeliveryPasswordProtectionException extends ValidationException {

    public DeliveryPasswordProtectionException(String message) {
        super(message);
    }
}
