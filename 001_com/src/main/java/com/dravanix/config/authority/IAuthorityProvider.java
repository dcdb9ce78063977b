/*
 * Names the authorities (role names such as ROLE_ROOT) of the current user. The config manager
 * uses them to decide which properties the user may change.
 */
package com.dravanix.config.authority;

import java.util.Set;

public interface IAuthorityProvider {

    /**
     * The current user's authorities; empty without an authenticated user.
     */
    Set<String> findAuthorities();
}
