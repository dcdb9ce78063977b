/*
 * The two certificates of the SAML keystore and the alias each is kept under: the server's own
 * (relying party) signing certificate and the identity provider's (asserting party) certificate.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum SamlCertificateType {
    RELYING_PARTY("relying-party"),
    ASSERTING_PARTY("asserting-party");

    private final String alias;
}
