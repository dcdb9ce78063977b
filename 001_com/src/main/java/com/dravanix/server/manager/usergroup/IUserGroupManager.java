/*
 * Looks up user groups by name, uuid or either, lists them by rank, and keeps the groups the
 * server itself manages in shape: it creates such a group with its roles on demand and grants the
 * SecuRooms user role where a group already holds what that role depends on. Callers inject it
 * under the name "userGroupManager".
 */
package com.dravanix.server.manager.usergroup;

import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.UserGroup;

import java.util.Collection;
import java.util.List;

public interface IUserGroupManager {

    /**
     * The group of this name, or null.
     */
    IUserGroup findUserGroupByName(String name);

    /**
     * The group of this uuid, or null.
     */
    IUserGroup findUserGroupByUuid(String uuid);

    /**
     * The group whose name is the identifier, else the group whose uuid it is, else null.
     */
    IUserGroup findUserGroupByIdentifier(String identifier);

    /**
     * All groups, lowest rank first, in a list the caller may change.
     */
    List<IUserGroup> findAllGroupsOrderedByRank();

    /**
     * The groups created with the server, lowest rank first, in a list the caller may change.
     */
    List<IUserGroup> findAllSystemGroups();

    /**
     * Grants ROLE_SECUROOMS_USER to every group that is not fixed and already holds all roles the
     * SecuRooms user role depends on.
     */
    void enableSecuRoomsUserOnNonFixedGroupsIfSecuRoomsUserDependenciesAreAlreadyActivated();

    /**
     * Returns the group of this name, creating it with the given flags behind all other groups
     * when it does not exist, and makes it hold exactly the roles of the given authorities.
     *
     * @throws IllegalArgumentException when an authority names no existing role
     */
    UserGroup getOrCreateGroupAndAssignRoles(String name,
                                             Collection<String> roleAuthorities,
                                             boolean fixedGroup,
                                             boolean systemGroup,
                                             boolean systemManagedGroup);
}
