/*
 * Turns the principal of a verified SAML assertion into the local user: the assertion's
 * attributes are offered to the SAML attribute and group mappings under the keys they read (the
 * attribute names per key come from SAMLAttributes), and the user context resolver finds, creates
 * or updates the account.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import com.dravanix.server.model.User;
import com.dravanix.server.security.domain.saml.config.application.LoadConfigSamlService;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;

@Log4j2
@RequiredArgsConstructor
public class Saml2UserDetailsService {

    private final IUserContextResolver userContextResolver;
    private final SAMLAttributes samlAttributes;
    private final LoadConfigSamlService loadConfigSamlService;

    public User loadUser(Saml2AuthenticatedPrincipal principal) {
        if (!loadConfigSamlService.isSamlEnabled()) {
            throw new SAMLException("SAML login is switched off");
        }
        log.debug("Resolving the user of the SAML assertion of registration [{}]", principal.getRelyingPartyRegistrationId());
        return userContextResolver.resolve(new IProviderContext() {
            @Override
            public String getAttribute(String name) {
                return samlAttributes.namesOf(name).stream()
                        .map(principal::getFirstAttribute).filter(Objects::nonNull).map(Object::toString)
                        .findFirst().orElse(null);
            }

            @Override
            public List<String> getGroups() {
                return samlAttributes.groupNames().stream()
                        .flatMap(attribute -> principal.getAttribute(attribute) == null ? null : principal.getAttribute(attribute).stream())
                        .map(Object::toString).distinct().toList();
            }
        });
    }
}
