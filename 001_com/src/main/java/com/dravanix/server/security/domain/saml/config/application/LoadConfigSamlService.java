/*
 * The SAML settings of the server, read from the config service on every call: whether SAML
 * login is on, the server's base URL the SP endpoints hang off, the identity provider (entity ID,
 * single sign-on URL, signing certificate) and the origins the Outlook add-in may call from.
 */
package com.dravanix.server.security.domain.saml.config.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.security.domain.saml.infrastructure.ProvideSamlSettings;
import com.dravanix.server.security.domain.saml.infrastructure.SAMLException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LoadConfigSamlService implements ProvideSamlSettings {

    private final LoadConfigService loadConfigService;

    @Override
    public boolean isSamlEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.saml.enabled");
    }

    /** dravanix.base.url without a trailing slash. */
    @Override
    public String getBaseUrl() {
        return StringUtils.removeEnd(StringUtils.trimToEmpty(loadConfigService.loadValueString("dravanix.base.url")), "/");
    }

    public String getIdpEntityId() {
        return StringUtils.trimToEmpty(loadConfigService.loadValueString("dravanix.saml.idp.entity.id"));
    }

    public String getIdpSsoUrl() {
        return StringUtils.trimToEmpty(loadConfigService.loadValueString("dravanix.saml.idp.sso.url"));
    }

    /** The IdP's signing certificate, set as PEM or as its bare base64 body. */
    public X509Certificate getIdpCertificate() {
        String pem = loadConfigService.loadValueString("dravanix.saml.idp.certificate");
        if (StringUtils.isBlank(pem)) {
            throw new SAMLException("No identity provider certificate is configured (dravanix.saml.idp.certificate)");
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException | IllegalArgumentException e) {
            throw new SAMLException("The identity provider certificate (dravanix.saml.idp.certificate) can't be read", e);
        }
    }

    public String[] getOwaAllowPaths() {
        return loadConfigService.loadValueStringArray("dravanix.owa.allow.path");
    }
}
