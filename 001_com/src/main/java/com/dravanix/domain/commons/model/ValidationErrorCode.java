/*
 * Says why a value failed its validation: it is missing, empty, too large, or not of the required
 * form. Paired with an argument name in ArgumentRelatedValidationErrors.
 */
package com.dravanix.domain.commons.model;

public enum ValidationErrorCode {
    DOES_NOT_EXIST,
    IS_EMPTY,
    EXCEEDS_MAXIMUM,
    IS_NOT_VALID;

    /**
     * The code as REST answers show it, e.g. "IS_EMPTY".
     */
    public String getErrorCode() {
        return name();
    }
}
