/*
 * Sets or lifts a user's obligation to log in with a second factor and saves the user, without
 * assigning a group on the way.
 */
package com.dravanix.server.manager.security;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.model.User;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class SetTfaObligationOnUserAndSave {

    private final SaveUser saveUser;

    @Transactional
    public void setTfaObligationOnUserAndSave(IUser user, boolean tfaObligated) {
        ((User) user).setTfaObligated(tfaObligated);
        saveUser.saveUser(user, false);
    }
}
