/*
 * Finds or creates the local account behind an external (SAML) login and brings it up to date
 * with what the login tells about the user.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import com.dravanix.server.model.User;

public interface IUserContextResolver {

    /**
     * The saved local account of the login; created on its first login.
     */
    User resolve(IProviderContext providerContext);
}
