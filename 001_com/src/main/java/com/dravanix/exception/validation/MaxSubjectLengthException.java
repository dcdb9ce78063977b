/*
 * Unchecked: the subject of a delivery or a submission is longer than the setting
 * dravanix.delivery.subject.maxsize allows. The message names the length and the limit.
 */
package com.dravanix.exception.validation;

import com.dravanix.exception.ValidationException;

public class MaxSubjectLengthException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public MaxSubjectLengthException(int subjectLength, int maxSubjectLength) {
        super("The subject has " + subjectLength + " characters, at most " + maxSubjectLength + " are allowed");
    }
}
