/*
 * Builds the SAML keystore from the settings on every call: the relying party's key pair and
 * certificate come from the stored PKCS#12 keystore (dravanix.saml.rp.keystore, base64, with
 * dravanix.saml.rp.keystore.password), the identity provider's certificate from
 * dravanix.saml.idp.certificate. Each is kept under the alias of its SamlCertificateType; a party
 * that is not configured has no entry.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.security.domain.saml.config.application.LoadConfigSamlService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SamlKeyStoreService {

    public static final String RP_KEYSTORE = "dravanix.saml.rp.keystore";
    public static final String RP_KEYSTORE_PASSWORD = "dravanix.saml.rp.keystore.password";

    private final LoadConfigService loadConfigService;
    private final LoadConfigSamlService loadConfigSamlService;

    public KeyStore retrieveSamlKeyStore() {
        try {
            var keyStore = KeyStore.getInstance("PKCS12");
            String stored = loadConfigService.loadValueString(RP_KEYSTORE);
            char[] password = StringUtils.defaultString(loadConfigService.loadValueString(RP_KEYSTORE_PASSWORD)).toCharArray();
            if (StringUtils.isBlank(stored)) {
                keyStore.load(null, password);
            } else {
                keyStore.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(stored)), password);
            }
            if (StringUtils.isNotBlank(loadConfigService.loadValueString("dravanix.saml.idp.certificate"))) {
                keyStore.setCertificateEntry(SamlCertificateType.ASSERTING_PARTY.getAlias(), loadConfigSamlService.getIdpCertificate());
            }
            return keyStore;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The SAML keystore (" + RP_KEYSTORE + ") can't be read", e);
        }
    }
}
