/*
 * Deletes a user account through the server's user deletion, which checks the logged-in user's
 * permission and removes everything that refers to the account, and then triggers
 * SecutransferUserDeleted with the account's data read before the deletion.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.DeleteUser;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.user.domain.user.model.IDeleteUser;
import com.dravanix.user.domain.user.model.SecutransferUser;
import com.dravanix.user.domain.user.model.SecutransferUserDeleted;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok builds the constructor over the four final fields, and delete uses each of them.
 */
@Log4j2
@RequiredArgsConstructor
public class DeleteSecutransferUser implements IDeleteUser {

    /**
     * Gives the account's domain view before the deletion and triggers the deletion event; the
     * user that trigger returns is what delete answers.
     */
    private final SecutransferUsers secutransferUsers;
    private final FindUserByUuid findUserByUuid;
    private final DeleteUser deleteUser;
    private final ISecurityManager securityManager;

    @Override
    @Transactional
    public SecutransferUser delete(SecutransferUserId secutransferUserId) {
        // The account must exist in both the server's user store and the domain repository; if
        // either lookup finds nothing, IllegalArgumentException is thrown and nothing is deleted.
        IUser user = findUserByUuid.findUserByUuid(secutransferUserId.toString());
        SecutransferUser secutransferUser = secutransferUsers.findBy(secutransferUserId).orElse(null);
        if (user == null || secutransferUser == null) {
            throw new IllegalArgumentException("User [" + secutransferUserId + "] cannot be deleted, because it does not exist.");
        }
        // The logged-in username is read before the deletion.
        log.info("User [{}] is deleted by [{}]", secutransferUserId, securityManager.getLoggedInUsername());
        // The snapshot secutransferUser was taken before this call, so the event below carries the
        // account's email, name, state, type and key information as they were before the deletion.
        deleteUser.deleteUser(user);
        return secutransferUsers.trigger(SecutransferUserDeleted.now(
            secutransferUserId,
            secutransferUser.getEmail(),
            secutransferUser.getFullName(),
            secutransferUser.getState(),
            secutransferUser.getAccountType(),
            secutransferUser.getPublicKeyInformation()));
    }
}
