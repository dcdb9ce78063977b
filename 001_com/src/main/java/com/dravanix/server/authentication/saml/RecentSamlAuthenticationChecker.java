/*
 * Whether the logged-in user proved the identity through SAML a short while ago: the current
 * authentication is a SAML one whose response was issued within the last five minutes. A SAML
 * user confirms a SecuPass change this way instead of with a password.
 */
package com.dravanix.server.authentication.saml;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.stereotype.Component;

@Component
public class RecentSamlAuthenticationChecker {

    static final Duration RECENT = Duration.ofMinutes(5);

    /**
     * The IssueInstant of the SAML response element, the first in the document.
     */
    private static final Pattern ISSUE_INSTANT = Pattern.compile("IssueInstant=\"([^\"]+)\"");

    public boolean isRecentlyAuthenticatedViaSaml() {
        if (!(SecurityContextHolder.getContext().getAuthentication() instanceof Saml2Authentication saml)
                || saml.getSaml2Response() == null) {
            return false;
        }
        Matcher issued = ISSUE_INSTANT.matcher(saml.getSaml2Response());
        try {
            return issued.find() && Instant.parse(issued.group(1)).isAfter(Instant.now().minus(RECENT));
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
