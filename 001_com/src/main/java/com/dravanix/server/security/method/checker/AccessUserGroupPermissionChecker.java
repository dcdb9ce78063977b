/*
 * Decides whether the logged-in user may administer a user group, given by uuid, by name or as the
 * group itself. The caller needs ROLE_ROOT, ROLE_ADMIN or ROLE_USER_ADMIN. A group that does not
 * exist yet (the new group of the group editor, or a group object without uuid) is granted, as
 * there is nothing to scope; subclasses may deny it through allowWhenNothingToScope, as
 * AccessExistingUserGroupPermissionChecker does. An existing group must lie within the caller's
 * scope, as users do in AccessUserPermissionChecker: among the caller's restricted groups when
 * there are any, and granting none of the roles the caller may not see.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("accessUserGroupPermissionChecker")
@RequiredArgsConstructor
public class AccessUserGroupPermissionChecker extends BasePermissionChecker {

    /**
     * The roles that administer users; AllowedToAcessRolesPermissionChecker requires them too.
     */
    static final List<String> USER_ADMINISTRATION_ROLES = List.of("ROLE_ROOT", "ROLE_ADMIN", "ROLE_USER_ADMIN");

    private final FindGroupsForLoggedInUser findGroupsForLoggedInUser;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        // Checked first, so that calculateRolesLoggedInUserIsNotAllowedToAccess cannot throw below.
        if (USER_ADMINISTRATION_ROLES.stream().noneMatch(role -> hasEffectiveAuthority(loggedInUser, role))) {
            return false;
        }
        final IUserGroup group = resolveGroup(argument);
        if (group == null) {
            return allowWhenNothingToScope();
        }
        final Set<IUserGroup> restrictedGroups = findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn();
        final boolean withinRestrictedGroups = restrictedGroups.isEmpty()
                || restrictedGroups.stream().anyMatch(restricted -> restricted.getUuid().equals(group.getUuid()));
        return withinRestrictedGroups
                && calculateRolesLoggedInUserIsNotAllowedToAccess(loggedInUser).stream().noneMatch(group::isMemberOfRole);
    }

    private IUserGroup resolveGroup(Object argument) {
        // A String may be a uuid or a name: the REST user administration names groups, the
        // services pass uuids.
        final String identifier = extractUuidFromArgument(argument, getArgumentType());
        if (StringUtils.isEmpty(identifier)) {
            return null;
        }
        final IUserGroup group = userGroupRepository.findByUuid(identifier);
        return group != null ? group : userGroupRepository.findByName(identifier);
    }

    protected boolean allowWhenNothingToScope() {
        return true;
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IUserGroup.class;
    }
}
