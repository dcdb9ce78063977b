/*
 * An input of a SecuPass operation that is not valid.
 */
package com.dravanix.e2ee.domain.secupass.model;

import java.util.Locale;

public enum SecuPassValidationErrorCode implements SecuPassErrorCode {
    USER_ID_IS_NOT_VALID;

    @Override
    public String getErrorCode() {
        return name().toLowerCase(Locale.ROOT).replace('_', '.');
    }
}
