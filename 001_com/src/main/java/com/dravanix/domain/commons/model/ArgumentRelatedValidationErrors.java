/*
 * The validation errors of one argument: which argument failed (its name code) and why (its error
 * codes). It is the failure side of the Eithers that the domain factories and the
 * notification templating return.
 */
package com.dravanix.domain.commons.model;

import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class ArgumentRelatedValidationErrors {

    private final String argumentNameCode;

    private final Set<ValidationErrorCode> validationErrorCodes;

    private ArgumentRelatedValidationErrors(String argumentNameCode, Set<ValidationErrorCode> validationErrorCodes) {
        this.argumentNameCode = argumentNameCode;
        this.validationErrorCodes = validationErrorCodes;
    }

    public static ArgumentRelatedValidationErrors from(ArgumentNameCode argumentNameCode, ValidationErrorCode errorCode) {
        return new ArgumentRelatedValidationErrors(argumentNameCode.getNameCode(), Set.of(errorCode));
    }

    /**
     * Reads like "regex: [IS_EMPTY]", for log lines and exception messages.
     */
    @Override
    public String toString() {
        return argumentNameCode + ": " + validationErrorCodes;
    }
}
