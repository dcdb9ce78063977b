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

    /**
     * The roles a user group's page offers as permissions, in the order it lists them: every role
     * a group may hold, so that saving the page keeps them.
     */
    String[] CUSTOMIZABLE_ROLES = {"ROLE_ROOT", "ROLE_ADMIN", "ROLE_USER_ADMIN", "ROLE_AUDITOR", "ROLE_ANONYMOUS",
            "ROLE_UI_USER", "ROLE_SENDER", "ROLE_SENDER_EXTERNAL", "ROLE_RECEIVER", "ROLE_SUBMITTER",
            "ROLE_SUBMITBOX_OWNER", "ROLE_OUTLOOK", "ROLE_SECUFORMS", "ROLE_SECUROOMS_USER", "ROLE_SECUROOMS_CREATOR",
            "ROLE_SECUROOMS_SHARER", "ROLE_SECUROOMS_DRIVE", "ROLE_SECUROOMS_PUBLIC_LINK_MANAGER",
            "ROLE_SECUROOMS_GROUP_MANAGER", "ROLE_SECUFLOWS_ACCESS", "ROLE_OAUTH2_USER", "ROLE_SHARES_CAN_CREATE",
            "ROLE_SHARES_CAN_INVITE", "ROLE_SHARES_CAN_WRITE"};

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
