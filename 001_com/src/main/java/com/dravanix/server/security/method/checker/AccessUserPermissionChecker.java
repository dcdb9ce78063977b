/*
 * Decides whether the logged-in user may read one user. Reading oneself is always granted.
 * Otherwise the caller needs ROLE_USER_ADMIN, and the target is found by identifier lookup or
 * taken from the argument itself. The anonymous system user is rejected, and then group and role
 * scoping apply. Subclasses can change the unresolved-target and anonymous cases through two
 * protected hooks. isWithinScope is package-visible and static, and
 * AccessExistingUsersPermissionChecker uses it too.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.util.SecurityUtil;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Permission checker for users who may read users.
 */
@Component("accessUserPermissionChecker")
public class AccessUserPermissionChecker extends BasePermissionChecker {

    /**
     * These fields are filled by the setters below and stay null until Spring calls them.
     */
    private IUserRepository userRepository;
    private FindGroupsForLoggedInUser findGroupsForLoggedInUser;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        // A String argument passes through unchanged, a UUID is converted, and an IUser gives its
        // own UUID.
        final String userUuid = extractUuidFromArgument(argument, getArgumentType());
        // The self check runs before the authority check, so a user without ROLE_USER_ADMIN can
        // still read themselves. A null userUuid never matches.
        if (loggedInUser.getUuid().equals(userUuid)) {
            return true;
        }
        if (!hasEffectiveAuthority(loggedInUser, "ROLE_USER_ADMIN")) { // not allowed to read users
            return false;
        }
        var userToAccess = resolveUserToAccess(userUuid, argument);
        if (userToAccess == null) {
            // By default an unresolved target is denied; subclasses may override
            // allowWhenNothingToScope to allow it.
            return allowWhenNothingToScope();
        }
        if (protectsAnonymousUser() && isAnonymousUser(userToAccess)) {
            return false;
        }
        // calculateRolesLoggedInUserIsNotAllowedToAccess cannot throw here, because
        // ROLE_USER_ADMIN was confirmed above.
        return isWithinScope(userToAccess, findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn(),
                calculateRolesLoggedInUserIsNotAllowedToAccess(loggedInUser));
    }

    private IUser resolveUserToAccess(String userUuid, Object argument) {
        // The identifier may match a UUID, username or address, so a String argument need not be a
        // UUID. If nothing is found and the argument is an IUser, that object itself is scoped.
        var resolvedUser = StringUtils.isEmpty(userUuid) ? null : getUserByIdentifier(userUuid);
        if (resolvedUser != null) {
            return resolvedUser;
        }
        return argument instanceof IUser iUser ? iUser : null;
    }

    protected boolean allowWhenNothingToScope() {
        return false;
    }

    protected boolean protectsAnonymousUser() {
        return true;
    }

    private static boolean isAnonymousUser(IUser userToAccess) {
        // Both conditions must hold: a non-system user with this email is not treated as
        // anonymous.
        return userToAccess.isSystemUser() && "anonymous@localhost.com".equals(userToAccess.getEmail());
    }

    static boolean isWithinScope(final IUser userToAccess,
                                  final Set<IUserGroup> groupsLoggedInUserHasRestrictedAccessOn,
                                  final Set<String> rolesLoggedInUserIsNotAllowedToAccess) {
        // A null or empty restricted-group set means no group limit. Otherwise the target must
        // belong, by group name, to at least one of the groups.
        final var hasAccessToGroupOfUser =
                CollectionUtils.isEmpty(groupsLoggedInUserHasRestrictedAccessOn) ||
                        groupsLoggedInUserHasRestrictedAccessOn.stream().anyMatch(g -> SecurityUtil.isUserInGroup(userToAccess, g.getName()));
        // Any excluded role held by the target denies access. For example, a caller with
        // ROLE_USER_ADMIN but not ROLE_ADMIN excludes ROOT, ADMIN and AUDITOR, so a target holding
        // ROLE_AUDITOR is denied even inside an allowed group.
        final var hasAccessToRoleOfUser = rolesLoggedInUserIsNotAllowedToAccess.stream().anyMatch(role -> SecurityUtil.isUserInRole(userToAccess, role));
        return hasAccessToGroupOfUser && !hasAccessToRoleOfUser;
    }

    private IUser getUserByIdentifier(String identifier) {
        return userRepository.findByUuidOrUsernameOrAddress(identifier);
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IUser.class;
    }

    @Autowired
    public void setFindGroupsForLoggedInUser(FindGroupsForLoggedInUser findGroupsForLoggedInUser) {
        this.findGroupsForLoggedInUser = findGroupsForLoggedInUser;
    }

    @Autowired
    public void setUserRepository(IUserRepository userRepository) {
        this.userRepository = userRepository;
    }
}
