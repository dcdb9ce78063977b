/*
 * Resolves the relying-party registration of a SAML request from the repository. A request that
 * names no registration (the response posted to /saml/SSO) belongs to the server's one
 * registration.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;

@RequiredArgsConstructor
public class RpRegistrationResolver implements RelyingPartyRegistrationResolver {

    private final RpRegistrationRepository rpRegistrationRepository;

    @Override
    public RelyingPartyRegistration resolve(HttpServletRequest request, String relyingPartyRegistrationId) {
        return rpRegistrationRepository.findByRegistrationId(
                relyingPartyRegistrationId == null ? RpRegistrationRepository.REGISTRATION_ID : relyingPartyRegistrationId);
    }
}
