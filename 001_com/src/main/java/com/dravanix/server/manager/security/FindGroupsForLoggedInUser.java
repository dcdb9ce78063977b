/*
 * Works out which users the logged-in user administers, as user groups and roles. A user
 * administrator may not see users with roles above their own (SecurityUtil's rule), nor the
 * groups holding such roles; and with dravanix.userAdmin.restrict.enabled set for them, they
 * administer only the members of the groups named in dravanix.userAdmin.restrict.groups.
 */
package com.dravanix.server.manager.security;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.util.SecurityUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindGroupsForLoggedInUser {

    private final FindLoggedInUser findLoggedInUser;
    private final IUserGroupRepository userGroupRepository;
    private final IConfigManager configManager;

    /**
     * The roles a user must not hold for the logged-in user to administer them: none for ROOT,
     * ROLE_ROOT for an administrator, and ROLE_ROOT, ROLE_ADMIN and ROLE_AUDITOR for a user
     * administrator.
     *
     * @throws IllegalArgumentException when nobody is logged in or the logged-in user
     *         administers no users
     */
    public Set<String> calculateRolesLoggedInUserIsNotAllowedToAccess() {
        return SecurityUtil.calculateRolesUserIsNotAllowedToAccess(findLoggedInUser.findLoggedInUser());
    }

    /**
     * The groups that grant one of the roles of calculateRolesLoggedInUserIsNotAllowedToAccess;
     * their members are hidden from the logged-in user. Empty for ROOT.
     */
    public Set<IUserGroup> getGroupsLoggedInUserHasNoAccessOn() {
        final Set<String> rolesNotAllowed = calculateRolesLoggedInUserIsNotAllowedToAccess();
        if (rolesNotAllowed.isEmpty()) {
            return new HashSet<>();
        }
        return userGroupRepository.findAll().stream()
                .filter(group -> rolesNotAllowed.stream().anyMatch(group::isMemberOfRole))
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * The existing groups named in dravanix.userAdmin.restrict.groups when the restriction is
     * enabled for the logged-in user, a user administrator. Empty, which callers read as "not
     * restricted", when nobody is logged in, for ROOT and administrators, when the restriction is
     * off, and when it names no existing group.
     */
    public Set<IUserGroup> getGroupsLoggedInUserHasRestrictedAccessOn() {
        final IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        if (loggedInUser == null || SecurityUtil.isUserInRole(loggedInUser, "ROLE_ROOT") || SecurityUtil.isUserInRole(loggedInUser, "ROLE_ADMIN")) {
            return new HashSet<>();
        }
        if (!Boolean.TRUE.equals(configManager.findValueOnPropertyHolder("dravanix.userAdmin.restrict.enabled", loggedInUser))) {
            return new HashSet<>();
        }
        final String[] groupUuids = configManager.findValueOnPropertyHolder("dravanix.userAdmin.restrict.groups", loggedInUser);
        if (groupUuids == null) {
            return new HashSet<>();
        }
        return Arrays.stream(groupUuids)
                .map(userGroupRepository::findByUuid)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(HashSet::new));
    }
}
