/*
 * Why a SAML relying-party credential value was refused: a key size or certificate validity the
 * self-service does not offer, or no relying-party certificate to hand out.
 */
package com.dravanix.server.security.domain.saml.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum SamlValidationErrorCode {
    INVALID_KEY_SIZE("saml.rp.certificate.keySize.invalid"),
    INVALID_TIME_WINDOW_VALIDITY("saml.rp.certificate.timeWindowValidity.invalid"),
    RELYING_PARTY_CERTIFICATE_NOT_AVAILABLE("saml.rp.certificate.notAvailable");

    private final String errorCode;
}
