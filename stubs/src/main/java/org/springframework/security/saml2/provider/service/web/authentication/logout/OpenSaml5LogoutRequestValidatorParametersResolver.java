/*
 * Stand-in for the Spring Security class of the same name (OpenSAML 5 is not served). SAML single
 * logout is not carried by the stand-ins: it refuses plainly, so the logout filters Spring
 * builds for saml2Logout() exist but end no IdP session.
 * No logout request is read from a request (null).
 */
package org.springframework.security.saml2.provider.service.web.authentication.logout;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.provider.service.authentication.logout.Saml2LogoutRequestValidatorParameters;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.web.util.matcher.RequestMatcher;

public final class OpenSaml5LogoutRequestValidatorParametersResolver implements Saml2LogoutRequestValidatorParametersResolver {

    public OpenSaml5LogoutRequestValidatorParametersResolver(RelyingPartyRegistrationRepository registrations) {
    }

    public void setRequestMatcher(RequestMatcher requestMatcher) {
    }

    @Override
    public Saml2LogoutRequestValidatorParameters resolve(HttpServletRequest request, Authentication authentication) {
        return null;
    }
}
