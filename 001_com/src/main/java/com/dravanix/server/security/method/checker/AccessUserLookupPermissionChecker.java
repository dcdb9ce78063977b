/*
 * Decides whether a user administrator may look a user up by uuid, username or address (the user
 * administration's lookup endpoints). The rule is AccessUserPermissionChecker's, except that an
 * identifier naming no user is granted: there is nothing to scope, and the endpoint then answers
 * that the user could not be found.
 */
package com.dravanix.server.security.method.checker;

import org.springframework.stereotype.Component;

@Component("accessUserLookupPermissionChecker")
public class AccessUserLookupPermissionChecker extends AccessUserPermissionChecker {

    @Override
    protected boolean allowWhenNothingToScope() {
        return true;
    }
}
