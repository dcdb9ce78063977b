/*
 * Answers what the licence lets a user do in the data rooms (SecuRooms). A user id that no stored
 * user has gets an answer too, one that allows nothing.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

import com.dravanix.user.domain.user.model.SecutransferUserId;

public interface LicensedActions {

    LicensedActionsForUser findLicensedActionsForUser(SecutransferUserId secutransferUserId);
}
