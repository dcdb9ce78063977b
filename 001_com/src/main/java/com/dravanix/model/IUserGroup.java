/*
 * A group of users. The group grants its roles to its members and carries the configuration
 * values set for it.
 */
package com.dravanix.model;

import com.dravanix.server.model.Role;

import java.util.Set;

public interface IUserGroup extends IEntity, IPropertyProvider {

    String getName();

    String getDescription();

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
