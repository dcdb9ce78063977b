/*
 * The few facts about a user that lists and labels need: id, e-mail address, name and whether the
 * registration is complete. The repository reads them for many users at once without loading the
 * accounts.
 */
package com.dravanix.user.domain.user.model;

import lombok.NonNull;

public record SecutransferUserDetail(@NonNull SecutransferUserId id, @NonNull SecutransferUserEmail email,
                                     @NonNull SecutransferUserFullName fullName, boolean registered) {

    public static SecutransferUserDetail from(SecutransferUserId id, SecutransferUserEmail email, SecutransferUserFullName fullName,
                                              boolean registered) {
        return new SecutransferUserDetail(id, email, fullName, registered);
    }
}
