/*
 * A user account as the user domain sees it: its id, e-mail address, name, state, account type,
 * public key and groups, and whether the user has set a password of their own. It is a value:
 * the repository builds it from the stored user, and withOwnPasswordSet gives a copy that
 * differs only in that flag.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.user.domain.group.model.SecutransferUserGroup;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.With;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SecutransferUser {

    @NonNull SecutransferUserId id;
    @NonNull SecutransferUserEmail email;
    @NonNull SecutransferUserFullName fullName;
    @NonNull SecutransferUserState state;
    @NonNull SecutransferUserAccountType accountType;
    @NonNull SecutransferUserPublicKeyInformation publicKeyInformation;
    @NonNull Set<SecutransferUserGroup> groups;

    /**
     * False until withOwnPasswordSet says otherwise.
     */
    @With
    boolean ownPasswordSet;

    /**
     * A user without groups, as a deleted user is rebuilt from its event.
     */
    public static SecutransferUser from(SecutransferUserId id, SecutransferUserEmail email, SecutransferUserFullName fullName,
                                        SecutransferUserState state, SecutransferUserAccountType accountType,
                                        SecutransferUserPublicKeyInformation publicKeyInformation) {
        return from(id, email, fullName, state, accountType, publicKeyInformation, Set.of());
    }

    public static SecutransferUser from(SecutransferUserId id, SecutransferUserEmail email, SecutransferUserFullName fullName,
                                        SecutransferUserState state, SecutransferUserAccountType accountType,
                                        SecutransferUserPublicKeyInformation publicKeyInformation, Set<SecutransferUserGroup> groups) {
        return new SecutransferUser(id, email, fullName, state, accountType, publicKeyInformation, Set.copyOf(groups), false);
    }
}
