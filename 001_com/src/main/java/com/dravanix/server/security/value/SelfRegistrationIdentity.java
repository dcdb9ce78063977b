/*
 * The identity a self-registering user arrives with. A new account has no uuid yet (the server
 * gives it one when it is saved); a submitted uuid would name a stored account, and mapping the
 * form onto it would overwrite that account, so such a sign-up is refused.
 */
package com.dravanix.server.security.value;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public record SelfRegistrationIdentity(@Nullable String uuid) {

    public SelfRegistrationIdentity {
        if (StringUtils.isNotEmpty(uuid)) {
            throw new IllegalArgumentException("A self-registering user must not name an existing account");
        }
    }
}
