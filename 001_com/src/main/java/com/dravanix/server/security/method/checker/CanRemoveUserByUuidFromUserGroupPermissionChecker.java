/*
 * The name under which the REST user administration asks CanRemoveUserFromUserGroupPermissionChecker's
 * question for a single user uuid; the rule is the same.
 */
package com.dravanix.server.security.method.checker;

import org.springframework.stereotype.Component;

@Component("canRemoveUserByUuidFromUserGroupPermissionChecker")
public class CanRemoveUserByUuidFromUserGroupPermissionChecker extends CanRemoveUserFromUserGroupPermissionChecker {
}
