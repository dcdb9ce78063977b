/*
 * The user group manager over the group and role repositories. Lookups go straight to the group
 * repository; the lists come back as new mutable lists in rank order. Creating a group places it
 * behind all existing groups, and role changes are made on the stored group inside one
 * transaction.
 */
package com.dravanix.server.manager.usergroup;

import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IRoleRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component("userGroupManager")
@RequiredArgsConstructor
public class UserGroupManagerImpl implements IUserGroupManager {

    private static final String ROLE_SECUROOMS_USER = "ROLE_SECUROOMS_USER";

    /**
     * The roles a group must hold before ROLE_SECUROOMS_USER is granted to it: the SecuRooms
     * (datarooms) module role, which all SecuRooms roles depend on.
     */
    private static final Set<String> SECUROOMS_USER_DEPENDENCIES = Set.of("config.group.datarooms");

    private static final Sort BY_RANK = Sort.by(Sort.Direction.ASC, "rank");

    private final IUserGroupRepository userGroupRepository;

    private final IRoleRepository roleRepository;

    @Override
    public IUserGroup findUserGroupByName(String name) {
        return userGroupRepository.findByName(name);
    }

    @Override
    public IUserGroup findUserGroupByUuid(String uuid) {
        return userGroupRepository.findByUuid(uuid);
    }

    @Override
    public IUserGroup findUserGroupByIdentifier(String identifier) {
        // The name wins, so a group whose name equals another group's uuid is found by its name.
        IUserGroup group = userGroupRepository.findByName(identifier);
        if (group == null) {
            group = userGroupRepository.findByUuid(identifier);
        }
        return group;
    }

    @Override
    public List<IUserGroup> findAllGroupsOrderedByRank() {
        return new ArrayList<>(userGroupRepository.findAll(BY_RANK));
    }

    @Override
    public List<IUserGroup> findAllSystemGroups() {
        return new ArrayList<>(userGroupRepository.findBySystemGroupTrueOrderByRankAsc());
    }

    @Override
    @Transactional
    public void enableSecuRoomsUserOnNonFixedGroupsIfSecuRoomsUserDependenciesAreAlreadyActivated() {
        final Role secuRoomsUser = (Role) roleRepository.findByAuthority(ROLE_SECUROOMS_USER);
        if (secuRoomsUser == null) {
            log.warn("Role {} does not exist, no group was changed", ROLE_SECUROOMS_USER);
            return;
        }
        for (UserGroup group : userGroupRepository.findAll(BY_RANK)) {
            if (group.isFixedGroup() || group.isMemberOfRole(ROLE_SECUROOMS_USER)) {
                continue;
            }
            if (SECUROOMS_USER_DEPENDENCIES.stream().allMatch(group::isMemberOfRole)) {
                group.addRole(secuRoomsUser);
                userGroupRepository.save(group);
                log.info("Granted {} to user group [{}]", ROLE_SECUROOMS_USER, group.getUuid());
            }
        }
    }

    @Override
    @Transactional
    public UserGroup getOrCreateGroupAndAssignRoles(String name,
                                                    Collection<String> roleAuthorities,
                                                    boolean fixedGroup,
                                                    boolean systemGroup,
                                                    boolean systemManagedGroup) {
        // Resolved first, so an unknown authority fails before a group is created.
        final Set<IRole> roles = new HashSet<>();
        for (String authority : roleAuthorities) {
            final IRole role = roleRepository.findByAuthority(authority);
            if (role == null) {
                throw new IllegalArgumentException("Role [" + authority + "] does not exist");
            }
            roles.add(role);
        }

        UserGroup group = userGroupRepository.findByName(name);
        if (group == null) {
            group = new UserGroup(name);
            group.setFixedGroup(fixedGroup);
            group.setSystemGroup(systemGroup);
            group.setSystemManagedGroup(systemManagedGroup);
            group.setRank(nextRank());
            log.info("Creating user group '{}'", name);
        }

        // Changed in place, so the stored collection stays the one Hibernate tracks.
        group.getRoles().retainAll(roles);
        group.getRoles().addAll(roles);
        return userGroupRepository.save(group);
    }

    /**
     * One past the highest rank in use, or 0 when there is no group yet.
     */
    private int nextRank() {
        return userGroupRepository.findAll().stream()
                .mapToInt(UserGroup::getRank)
                .max()
                .orElse(-1) + 1;
    }
}
