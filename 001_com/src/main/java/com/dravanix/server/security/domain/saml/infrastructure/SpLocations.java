/*
 * Where the server answers as SAML service provider, as the identity provider has to be told:
 * the entity ID (the metadata URL), the assertion consumer service and the single logout service,
 * all under the server's base URL (the origin), as RpRegistrationRepository registers them. A
 * base URL of "https://files.example.org/" gives the origin "https://files.example.org" and the
 * entity ID "https://files.example.org/saml/metadata".
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public record SpLocations(String origin, String entityId, String assertionConsumerService, String singleLogoutService) {

    /**
     * Empty when the base URL is blank or no absolute http(s) URL.
     */
    public static Optional<SpLocations> fromBaseUrl(final String baseUrl) {
        final String origin = Strings.CS.removeEnd(StringUtils.trimToEmpty(baseUrl), "/");
        try {
            final URI uri = URI.create(origin);
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
                return Optional.empty();
            }
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        return Optional.of(new SpLocations(origin, origin + "/saml/metadata", origin + "/saml/SSO", origin + "/saml/SingleLogout"));
    }
}
