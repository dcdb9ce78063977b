/*
 * Reads a party's certificate out of the SAML keystore by the alias of its SamlCertificateType;
 * null when the keystore holds none for that party.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import org.springframework.stereotype.Component;

@Component
public class SamlCredentialsResolver {

    public X509Certificate getCertificate(SamlCertificateType type, KeyStore keyStore) {
        try {
            return (X509Certificate) keyStore.getCertificate(type.getAlias());
        } catch (KeyStoreException e) {
            throw new IllegalStateException("The SAML keystore is not loaded", e);
        }
    }
}
