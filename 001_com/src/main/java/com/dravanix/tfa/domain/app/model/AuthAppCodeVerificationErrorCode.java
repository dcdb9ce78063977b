/*
 * Failures of checking an entered authenticator-app code.
 */
package com.dravanix.tfa.domain.app.model;

public enum AuthAppCodeVerificationErrorCode implements AuthAppErrorCode {
    NO_TOTP_CODE_PROVIDED,
    PROVIDED_TOTP_CODE_NOT_CORRECT
}
