/*
 * What it takes to create a user account in the user domain. CreateUserInput carries the address,
 * the optional name, the system, system-managed and automatically-generated flags, the groups to
 * join and how the account came about; SecuTransferUserRegistered carries it to the repository,
 * which stores the new user from it.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.user.domain.group.model.SecutransferUserGroupId;

import java.util.Set;

import lombok.NonNull;
import lombok.Value;

import org.jspecify.annotations.Nullable;

public final class CreateUser {

    private CreateUser() {
    }

    @Value
    public static class CreateUserInput {

        @NonNull SecutransferUserEmail eMail;
        @Nullable SecutransferUserFullName fullName;
        boolean systemUser;
        boolean systemManagedUser;
        boolean automaticallyGenerated;
        @NonNull Set<SecutransferUserGroupId> inGroups;
        @Nullable AccountCreationSource creationSource;
    }
}
