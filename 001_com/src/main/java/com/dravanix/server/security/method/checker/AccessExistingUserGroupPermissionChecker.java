/*
 * Decides whether the logged-in user may administer an existing user group: the rule of
 * AccessUserGroupPermissionChecker, except that a group that cannot be found is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;

import org.springframework.stereotype.Component;

@Component("accessExistingUserGroupPermissionChecker")
public class AccessExistingUserGroupPermissionChecker extends AccessUserGroupPermissionChecker {

    public AccessExistingUserGroupPermissionChecker(FindGroupsForLoggedInUser findGroupsForLoggedInUser) {
        super(findGroupsForLoggedInUser);
    }

    @Override
    protected boolean allowWhenNothingToScope() {
        return false;
    }
}
