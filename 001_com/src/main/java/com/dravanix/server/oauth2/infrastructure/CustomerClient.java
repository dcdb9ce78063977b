/*
 * A customer's OAuth2 client as the customer-client port sees it: the row id of its registration,
 * the client id it authenticates with, its display name, the scopes it may request and the moment
 * its current secret was issued. The secret itself is never part of it.
 */
package com.dravanix.server.oauth2.infrastructure;

import java.time.Instant;
import java.util.Set;

public record CustomerClient(String registrationId,
                             String clientId,
                             String name,
                             Set<String> scopes,
                             Instant secretIssuedAt) {
}
