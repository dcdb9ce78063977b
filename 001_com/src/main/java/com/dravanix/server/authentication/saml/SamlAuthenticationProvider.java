/*
 * The SAML provider of the login chain: while SAML login is on, a SAML response token is checked
 * and converted by the OpenSAML provider. A refused response becomes a SAMLException, which ends
 * the chain at once and is audited as a failed single sign-on.
 */
package com.dravanix.server.authentication.saml;

import com.dravanix.server.authentication.auth.DRAVANIXAuthenticationProvider;
import com.dravanix.server.security.domain.saml.config.application.LoadConfigSamlService;
import com.dravanix.server.security.domain.saml.infrastructure.SAMLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;

@Log4j2
@RequiredArgsConstructor
public class SamlAuthenticationProvider implements DRAVANIXAuthenticationProvider {

    private final OpenSaml5AuthenticationProvider openSaml5AuthenticationProvider;
    private final LoadConfigSamlService loadConfigSamlService;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        if (!loadConfigSamlService.isSamlEnabled()) {
            throw new SAMLException("SAML login is switched off");
        }
        try {
            return openSaml5AuthenticationProvider.authenticate(authentication);
        } catch (Saml2AuthenticationException e) {
            log.warn("SAML response refused: {} {}", e.getSaml2Error().getErrorCode(), e.getSaml2Error().getDescription());
            throw new SAMLException("SAML response refused: " + e.getSaml2Error().getDescription(), e);
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return Saml2AuthenticationToken.class.isAssignableFrom(authentication);
    }
}
