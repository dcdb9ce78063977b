/*
 * A group of users. The group grants its roles to its members and carries the configuration
 * values set for it.
 */
package com.dravanix.model;

import com.dravanix.server.model.Role;

import java.util.Map;
import java.util.Set;

public interface IUserGroup extends IEntity, IPropertyProvider {

    /**
     * The fixed groups none of whose roles may be changed.
     */
    String[] GROUPS_FIXED_ROLES = {"GROUP_ROOT", "GROUP_ANONYMOUS"};

    /**
     * The roles each other fixed group is created with (base data), which may not be taken from it.
     */
    Map<String, String[]> ROLES_BY_GROUP = Map.of(
            "GROUP_ADMIN", new String[]{"ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_ADMIN", "ROLE_USER_ADMIN", "ROLE_SENDER",
                    "ROLE_SENDER_EXTERNAL", "ROLE_RECEIVER", "ROLE_SUBMITBOX_OWNER", "ROLE_OUTLOOK"},
            "GROUP_EMPLOYEE", new String[]{"ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_SENDER", "ROLE_SENDER_EXTERNAL",
                    "ROLE_RECEIVER", "ROLE_SUBMITBOX_OWNER", "ROLE_OUTLOOK"},
            "GROUP_GUEST", new String[]{"ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_RECEIVER", "ROLE_SUBMITTER"});

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    /**
     * Decides which group wins where a user's groups disagree; the lower rank wins.
     */
    int getRank();

    int getUserGroupType();

    Set<IRole> getRoles();

    void addRole(Role role);

    boolean isMemberOfRole(String roleName);

    /**
     * A group created with the server, which can't be deleted or renamed.
     */
    boolean isSystemGroup();

    /**
     * A group whose roles can't be changed.
     */
    boolean isFixedGroup();

    /**
     * A group that the system fills itself, such as the group of all users of a directory.
     */
    boolean isSystemManagedGroup();
}
