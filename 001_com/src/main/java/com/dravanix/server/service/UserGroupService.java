/*
 * The user group service over the user group manager. Groups go out as UserGroupDTOs mapped by
 * the DTOAssembler. The groups the logged-in user may manage are all groups in rank order except
 * those the system fills itself, those granting roles above the logged-in user's own and, when
 * the logged-in user administers only some groups, all others. It also answers whether a group
 * name is still free, for the group form's validation.
 */
package com.dravanix.server.service;

import com.dravanix.dto.UserGroupDTO;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.service.usergroup.IUserGroupService;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("userGroupService")
@AllArgsConstructor
public class UserGroupService implements IUserGroupService {

    private final IUserGroupManager userGroupManager;

    private final FindGroupsForLoggedInUser findGroupsForLoggedInUser;

    private final DTOAssembler assembler;

    @Override
    @Transactional(readOnly = true)
    public List<IUserGroup> findAllCustomizableGroups() {
        final Set<IUserGroup> noAccess = findGroupsForLoggedInUser.getGroupsLoggedInUserHasNoAccessOn();
        // Empty means the logged-in user is not restricted to some groups.
        final Set<IUserGroup> restricted = findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn();
        return userGroupManager.findAllGroupsOrderedByRank().stream()
                .filter(group -> !group.isSystemManagedGroup())
                .filter(group -> !noAccess.contains(group))
                .filter(group -> restricted.isEmpty() || restricted.contains(group))
                .map(group -> (IUserGroup) assembler.map(group, UserGroupDTO.class))
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public IUserGroup findUserGroupByName(String name) {
        return assembler.map(userGroupManager.findUserGroupByName(name), UserGroupDTO.class);
    }

    @Override
    @Transactional(readOnly = true)
    public IUserGroup findUserGroupByUuid(String uuid) {
        return assembler.map(userGroupManager.findUserGroupByUuid(uuid), UserGroupDTO.class);
    }

    @Override
    public IUserGroup createNewUserGroup() {
        return new UserGroupDTO();
    }

    /**
     * Whether no group has this name.
     */
    public boolean isNameUnique(String name) {
        return userGroupManager.findUserGroupByName(name) == null;
    }

    /**
     * Whether no group other than the one of this uuid has this name.
     */
    public boolean isNameUnique(String uuid, String name) {
        final IUserGroup group = userGroupManager.findUserGroupByName(name);
        return group == null || uuid.equals(group.getUuid());
    }
}
