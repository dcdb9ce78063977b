/*
 * Decides whether the logged-in user may give roles to a user group: each role (a collection is
 * checked role by role, and an empty one is granted) must be one the caller may see, so a user
 * administrator cannot hand out ROLE_ROOT, ROLE_ADMIN or ROLE_AUDITOR, nor an administrator
 * ROLE_ROOT. Callers without ROLE_ROOT, ROLE_ADMIN or ROLE_USER_ADMIN are denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IRole;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("allowedToAcessRolesPermissionChecker")
public class AllowedToAcessRolesPermissionChecker extends BasePermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        if (!(argument instanceof IRole role)
                || AccessUserGroupPermissionChecker.USER_ADMINISTRATION_ROLES.stream().noneMatch(authority -> hasEffectiveAuthority(loggedInUser, authority))) {
            return false;
        }
        return !calculateRolesLoggedInUserIsNotAllowedToAccess(loggedInUser).contains(role.getName());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IRole.class;
    }
}
