/*
 * Stand-in for the Spring Security class of the same name (OpenSAML 5 is not served). SAML single
 * logout is not carried by the stand-ins: it refuses plainly, so the logout filters Spring
 * builds for saml2Logout() exist but end no IdP session.
 * No logout request is made (null).
 */
package org.springframework.security.saml2.provider.service.web.authentication.logout;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.provider.service.authentication.logout.Saml2LogoutRequest;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;

public final class OpenSaml5LogoutRequestResolver implements Saml2LogoutRequestResolver {

    public OpenSaml5LogoutRequestResolver(RelyingPartyRegistrationRepository registrations) {
    }

    @Override
    public Saml2LogoutRequest resolve(HttpServletRequest request, Authentication authentication) {
        return null;
    }
}
