/*
 * The licensed actions of a stored user. The user may use the licensed SecuRooms features when
 * one of the roles their groups grant is a SecuRooms-licensed role, the roles by which the
 * licence's SecuRooms users are counted.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.dataroom.domain.assignedaccessrole.model.LicensedActionsForUser;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LicensedActionsForSecuRoomsUser implements LicensedActionsForUser {

    boolean userAllowedToUseAnyLicensedSecuroomsFeature;

    public static LicensedActionsForSecuRoomsUser from(IUser user) {
        return new LicensedActionsForSecuRoomsUser(user.getRoles().stream().anyMatch(IRole::isSecuRoomLicensed));
    }
}
