/*
 * The attributes a new SAML account is created from: login name, e-mail address, the identity
 * provider's external id, the names and whether the account starts enabled.
 */
package com.dravanix.user.domain.user.infrastructure;

public record NewSamlUser(String username, String email, String externalId, String firstName, String lastName,
                          boolean enabled) {
}
