/*
 * What the licence lets one user do in the data rooms (SecuRooms).
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

public interface LicensedActionsForUser {

    boolean isUserAllowedToUseAnyLicensedSecuroomsFeature();
}
