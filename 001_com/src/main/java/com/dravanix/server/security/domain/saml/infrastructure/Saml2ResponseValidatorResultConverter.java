/*
 * The assertion validator of the SAML provider: the library's default checks (validity window,
 * audience, recipient), with every refusal logged together with the registration it concerns.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import lombok.extern.log4j.Log4j2;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider.AssertionToken;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider.AssertionValidator;

@Log4j2
public class Saml2ResponseValidatorResultConverter implements Converter<AssertionToken, Saml2ResponseValidatorResult> {

    private final Converter<AssertionToken, Saml2ResponseValidatorResult> defaults = AssertionValidator.withDefaults();

    @Override
    public Saml2ResponseValidatorResult convert(AssertionToken token) {
        Saml2ResponseValidatorResult result = defaults.convert(token);
        result.getErrors().forEach(error -> log.warn("SAML assertion for registration [{}] refused: {} {}",
                token.getToken().getRelyingPartyRegistration().getRegistrationId(), error.getErrorCode(), error.getDescription()));
        return result;
    }
}
