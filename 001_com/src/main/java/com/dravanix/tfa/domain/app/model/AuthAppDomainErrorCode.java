/*
 * Failures of the authenticator-app domain that are not about the entered code itself.
 */
package com.dravanix.tfa.domain.app.model;

public enum AuthAppDomainErrorCode implements AuthAppErrorCode {
    USER_NOT_FOUND,
    USER_NOT_REGISTERED,
    TOTP_FAILURE_BUDGET_EXHAUSTED
}
