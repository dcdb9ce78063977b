/*
 * A role: a named authority that groups grant to their members.
 */
package com.dravanix.model;

import java.util.List;

public interface IRole extends IEntity {

    /**
     * The secure-room roles: holding any of them makes a user a licensed secure-room user.
     */
    String[] SECUROOMS_LICENSED_ROLES = {"ROLE_SECUROOMS_USER", "ROLE_SECUROOMS_CREATOR", "ROLE_SECUROOMS_SHARER",
            "ROLE_SECUROOMS_DRIVE", "ROLE_SECUROOMS_PUBLIC_LINK_MANAGER", "ROLE_SECUROOMS_GROUP_MANAGER"};

    /**
     * The roles that may configure SecuForms (the form designers and administrators).
     */
    List<String> SECUFORM_SETTINGS_ROLES = List.of("ROLE_SECUFORMS", "ROLE_ADMIN");

    String getName();

    /**
     * Whether the role is part of the licensed feature set.
     */
    boolean isLicensed();

    /**
     * Whether the role needs a licence for secure rooms.
     */
    boolean isSecuRoomLicensed();
}
