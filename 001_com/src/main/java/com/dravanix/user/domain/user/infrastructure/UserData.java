/*
 * Read-only summary of a stored account as the user data port hands it out.
 */
package com.dravanix.user.domain.user.infrastructure;

public record UserData(String uuid, String username, String externalId, String email, String firstName,
                       String lastName, boolean enabled, boolean systemUser, boolean systemManagedUser) {
}
