/*
 * Membership tests by name over sets of groups and roles, shared by users and groups.
 */
package com.dravanix.user;

import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;

import java.util.Set;

public final class UserHelper {

    private UserHelper() {
    }

    /**
     * Whether one of the groups has exactly this name (case-sensitive, e.g. "GROUP_ADMIN"). A
     * null name or null set gives false; null entries are skipped.
     */
    public static boolean isMemberOfGroup(String groupName, Set<? extends IUserGroup> groups) {
        if (groupName == null || groups == null) {
            return false;
        }
        return groups.stream().anyMatch(group -> group != null && groupName.equals(group.getName()));
    }

    /**
     * Whether one of the roles has exactly this name (case-sensitive, e.g. "ROLE_ADMIN"). A null
     * name or null set gives false; null entries are skipped.
     */
    public static boolean isMemberOfRole(String roleName, Set<? extends IRole> roles) {
        if (roleName == null || roles == null) {
            return false;
        }
        return roles.stream().anyMatch(role -> role != null && roleName.equals(role.getName()));
    }
}
