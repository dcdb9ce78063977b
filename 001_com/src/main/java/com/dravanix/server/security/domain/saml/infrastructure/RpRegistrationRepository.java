/*
 * The server's one SAML relying-party registration ("metadata", so that /saml/metadata and
 * /saml2/authenticate/metadata name it), built from the SAML settings on every lookup: the SP
 * endpoints under dravanix.base.url (entity ID /saml/metadata, assertion consumer /saml/SSO by
 * POST, single logout /saml/SingleLogout) and the identity provider's entity ID, SSO URL
 * (redirect binding) and verification certificate. While SAML is off there is no registration.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import com.dravanix.server.security.domain.saml.config.application.LoadConfigSamlService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RpRegistrationRepository implements RelyingPartyRegistrationRepository {

    public static final String REGISTRATION_ID = "metadata";

    private final LoadConfigSamlService loadConfigSamlService;

    @Override
    public RelyingPartyRegistration findByRegistrationId(String registrationId) {
        if (!REGISTRATION_ID.equals(registrationId) || !loadConfigSamlService.isSamlEnabled()) {
            return null;
        }
        String baseUrl = loadConfigSamlService.getBaseUrl();
        var verification = Saml2X509Credential.verification(loadConfigSamlService.getIdpCertificate());
        return RelyingPartyRegistration.withRegistrationId(REGISTRATION_ID)
                .entityId(baseUrl + "/saml/metadata")
                .assertionConsumerServiceLocation(baseUrl + "/saml/SSO")
                .assertionConsumerServiceBinding(Saml2MessageBinding.POST)
                .singleLogoutServiceLocation(baseUrl + "/saml/SingleLogout")
                .singleLogoutServiceBinding(Saml2MessageBinding.REDIRECT)
                .assertingPartyMetadata(party -> party.entityId(loadConfigSamlService.getIdpEntityId())
                        .singleSignOnServiceLocation(loadConfigSamlService.getIdpSsoUrl())
                        .singleSignOnServiceBinding(Saml2MessageBinding.REDIRECT)
                        .wantAuthnRequestsSigned(false)
                        .verificationX509Credentials(credentials -> credentials.add(verification)))
                .build();
    }
}
