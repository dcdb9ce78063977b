/*
 * Decides whether a user administrator may take a user (given as a user or by uuid) out of a user
 * group: the user must pass AccessUserPermissionChecker's rule, and nobody may take themselves out
 * of a group, so the self access that rule grants does not count here. A collection is checked
 * user by user.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("canRemoveUserFromUserGroupPermissionChecker")
public class CanRemoveUserFromUserGroupPermissionChecker extends AccessUserPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String userUuid = extractUuidFromArgument(argument, getArgumentType());
        return userUuid != null && !userUuid.equals(loggedInUser.getUuid()) && super.check(loggedInUser, argument);
    }
}
