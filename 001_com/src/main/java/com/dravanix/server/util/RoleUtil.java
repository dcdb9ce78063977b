/*
 * Static facts about roles by name: a transient role carrying the licence flags a role of that
 * name has, and which roles a role depends on or is depended on by. Every SecuRooms role depends
 * on the SecuRooms (datarooms) module role; other roles depend on none.
 */
package com.dravanix.server.util;

import com.dravanix.license.Module;
import com.dravanix.model.IRole;
import com.dravanix.server.model.Role;

import java.util.Arrays;
import java.util.List;

public final class RoleUtil {

    private static final String DATAROOMS_MODULE = "config.group.datarooms";

    /**
     * The plain roles that need a licence (the base data stores them so).
     */
    private static final List<String> LICENSED_ROLES = List.of("ROLE_SENDER", "ROLE_SENDER_EXTERNAL",
            "ROLE_SUBMITBOX_OWNER", "ROLE_OUTLOOK", "ROLE_SECUFORMS");

    private RoleUtil() {
    }

    /**
     * A role that is not stored: licensed for a module or a licensed plain role, secure-room
     * licensed for a SecuRooms role.
     */
    public static IRole createRoleWithName(String name) {
        Role role = new Role(name);
        role.setLicensed(Module.ALL_MODULE_NAMES.contains(name) || LICENSED_ROLES.contains(name));
        role.setSecuRoomLicensed(isSecuRoomsRole(name));
        return role;
    }

    /**
     * The roles a group must hold before it may hold this one.
     */
    public static List<String> getRoleDependencies(String roleName) {
        return isSecuRoomsRole(roleName) ? List.of(DATAROOMS_MODULE) : List.of();
    }

    /**
     * The roles that depend on this one.
     */
    public static List<String> getRoleDependents(String roleName) {
        return DATAROOMS_MODULE.equals(roleName) ? List.of(IRole.SECUROOMS_LICENSED_ROLES) : List.of();
    }

    private static boolean isSecuRoomsRole(String roleName) {
        return Arrays.asList(IRole.SECUROOMS_LICENSED_ROLES).contains(roleName);
    }
}
