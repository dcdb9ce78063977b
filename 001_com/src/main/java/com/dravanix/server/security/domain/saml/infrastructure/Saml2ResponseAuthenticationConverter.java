/*
 * Converts a verified SAML response into the login's authentication: the library's default
 * conversion reads NameID and attributes, the user details service maps them onto the local
 * user, and the result is a Saml2Authentication of that user with the user's authorities.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import com.dravanix.server.model.User;

import lombok.RequiredArgsConstructor;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider.ResponseAuthenticationConverter;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider.ResponseToken;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

@RequiredArgsConstructor
public class Saml2ResponseAuthenticationConverter implements Converter<ResponseToken, AbstractAuthenticationToken> {

    private final ResponseAuthenticationConverter defaultConverter = new ResponseAuthenticationConverter();
    private final Saml2UserDetailsService saml2UserDetailsService;

    @Override
    public AbstractAuthenticationToken convert(ResponseToken responseToken) {
        Saml2Authentication assertion = defaultConverter.convert(responseToken);
        User user = saml2UserDetailsService.loadUser((Saml2AuthenticatedPrincipal) assertion.getPrincipal());
        return new Saml2Authentication(user, assertion.getSaml2Response(), user.getAuthorities());
    }
}
