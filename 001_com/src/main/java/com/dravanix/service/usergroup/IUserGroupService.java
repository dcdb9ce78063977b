/*
 * User group operations offered to the web layer: looking a group up by name or uuid, listing the
 * groups the logged-in user may manage, and starting a new, unsaved group. Groups come back as
 * transfer objects.
 */
package com.dravanix.service.usergroup;

import com.dravanix.model.IUserGroup;

import java.util.List;

public interface IUserGroupService {

    /**
     * The groups the logged-in user may assign users to and edit, lowest rank first.
     */
    List<IUserGroup> findAllCustomizableGroups();

    /**
     * The group of this name, or null.
     */
    IUserGroup findUserGroupByName(String name);

    /**
     * The group of this uuid, or null.
     */
    IUserGroup findUserGroupByUuid(String uuid);

    /**
     * A new group that is not stored yet: no uuid, no name and no roles.
     */
    IUserGroup createNewUserGroup();
}
