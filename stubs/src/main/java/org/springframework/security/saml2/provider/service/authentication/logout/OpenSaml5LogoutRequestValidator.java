/*
 * Stand-in for the Spring Security class of the same name (OpenSAML 5 is not served). SAML single
 * logout is not carried by the stand-ins: it refuses plainly, so the logout filters Spring
 * builds for saml2Logout() exist but end no IdP session.
 */
package org.springframework.security.saml2.provider.service.authentication.logout;

import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ErrorCodes;

public final class OpenSaml5LogoutRequestValidator implements Saml2LogoutRequestValidator {

    @Override
    public Saml2LogoutValidatorResult validate(Saml2LogoutRequestValidatorParameters parameters) {
        return Saml2LogoutValidatorResult.withErrors(new Saml2Error(Saml2ErrorCodes.INVALID_REQUEST,
                "SAML single logout requests are not supported")).build();
    }
}
