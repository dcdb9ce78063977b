/*
 * Why one value failed validation: the error code and, where a limit applied, the constraint and
 * its value. The failure side of the Eithers of single-value factories such as
 * RecipientPlaintextPassword.from and DeliveryShareId.from.
 */
package com.dravanix.domain.commons.model;

import lombok.Value;

@Value
public class ValidationError {

    ValidationErrorCode errorCode;
    ValidationConstraintName constraintName;
    String constraintValue;

    public static ValidationError from(ValidationErrorCode errorCode) {
        return new ValidationError(errorCode, null, null);
    }

    public static ValidationError from(ValidationErrorCode errorCode, ValidationConstraintName constraintName, String constraintValue) {
        return new ValidationError(errorCode, constraintName, constraintValue);
    }
}
