/*
 * Decides whether an invited user must sign up through the SAML identity provider instead of
 * choosing a password: SAML login is on and the domain of the user's e-mail address is one of the
 * configured SAML sign-up domains (dravanix.saml.signup.domains).
 */
package com.dravanix.server.authentication.saml;

import com.dravanix.config.application.LoadConfigService;

import java.util.Arrays;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SamlSignupDomainChecker {

    private final LoadConfigService loadConfigService;

    /**
     * Domains are compared without regard to case, and "@" in front of a configured domain is
     * ignored, so "@Example.org" covers "bob@example.org"; subdomains are not covered.
     */
    public boolean isSamlSignupRequired(String email) {
        String domain = StringUtils.substringAfterLast(StringUtils.trimToEmpty(email), "@");
        if (domain.isEmpty() || !loadConfigService.loadValueBooleanPrimitive("dravanix.saml.enabled")) {
            return false;
        }
        return Arrays.stream(loadConfigService.loadValueStringArray("dravanix.saml.signup.domains"))
                .map(configured -> StringUtils.removeStart(StringUtils.trimToEmpty(configured), "@"))
                .anyMatch(configured -> configured.toLowerCase(Locale.ROOT).equals(domain.toLowerCase(Locale.ROOT)));
    }
}
