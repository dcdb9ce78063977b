/*
 * The licensed actions of a user id that no stored user has: none.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.dataroom.domain.assignedaccessrole.model.LicensedActionsForUser;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LicensedActionsForNonExistingUser implements LicensedActionsForUser {

    @NonNull SecutransferUserId secutransferUserId;

    public static LicensedActionsForNonExistingUser from(SecutransferUserId secutransferUserId) {
        return new LicensedActionsForNonExistingUser(secutransferUserId);
    }

    /**
     * Always false for any id: with no stored user there are no roles to look at, unlike
     * LicensedActionsForSecuRoomsUser, which checks the user's roles.
     */
    @Override
    public boolean isUserAllowedToUseAnyLicensedSecuroomsFeature() {
        return false;
    }
}
