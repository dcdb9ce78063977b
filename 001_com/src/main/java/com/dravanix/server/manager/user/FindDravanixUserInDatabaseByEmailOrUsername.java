/*
 * Finds a local account for a login identity that may come as an e-mail address, a username or
 * both: the e-mail address is tried first, then the username. Blank values are skipped, and null
 * means no account matches either.
 */
package com.dravanix.server.manager.user;

import com.dravanix.server.model.User;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindDravanixUserInDatabaseByEmailOrUsername {

    private final FindUserByEmail findUserByEmail;

    private final FindUserByUsername findUserByUsername;

    public @Nullable User findDravanixUserInDatabaseByEmailOrUsername(final @Nullable String email, final @Nullable String username) {
        User user = null;
        if (StringUtils.isNotBlank(email)) {
            user = findUserByEmail.findUserByEmail(email.trim());
        }
        if (user == null && StringUtils.isNotBlank(username)) {
            user = findUserByUsername.findUserByUsername(username.trim());
        }
        return user;
    }
}
