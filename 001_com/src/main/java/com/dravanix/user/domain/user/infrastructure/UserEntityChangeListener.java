/*
 * Keeps a user's last stored state beside the current one, so that a change of state can be told
 * apart from an unchanged one until the user is written again.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.server.model.User;

import jakarta.persistence.PostLoad;
import jakarta.persistence.PostPersist;
import jakarta.persistence.PostUpdate;

public class UserEntityChangeListener {

    @PostLoad
    @PostPersist
    @PostUpdate
    void rememberStoredState(User user) {
        user.setOldState(user.getState());
    }
}
