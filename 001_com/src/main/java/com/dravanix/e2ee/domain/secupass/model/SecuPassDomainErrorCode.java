/*
 * The SecuPass a user should have is not there.
 */
package com.dravanix.e2ee.domain.secupass.model;

import java.util.Locale;

public enum SecuPassDomainErrorCode implements SecuPassErrorCode {
    SECU_PASS_X_NOT_FOUND, SECU_PASS_V2_NOT_FOUND;

    @Override
    public String getErrorCode() {
        return name().toLowerCase(Locale.ROOT).replace('_', '.');
    }
}
