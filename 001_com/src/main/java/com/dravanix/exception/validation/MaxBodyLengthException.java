/*
 * Unchecked: the body of a delivery or a submission is longer than the setting
 * dravanix.delivery.body.maxsize allows. The message names the length and the limit.
 */
package com.dravanix.exception.validation;

import com.dravanix.exception.ValidationException;

public class MaxBodyLengthException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public MaxBodyLengthException(int bodyLength, int maxBodyLength) {
        super("The body has " + bodyLength + " characters, at most " + maxBodyLength + " are allowed");
    }
}
