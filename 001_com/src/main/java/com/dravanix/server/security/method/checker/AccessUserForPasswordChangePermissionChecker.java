/*
 * Decides whether a user administrator may set the password of the user named in a password
 * change body (ChangePasswordRESTWrapper): the command's user uuid must pass
 * AccessUserPermissionChecker's rule. Any other argument, and a body without a command, is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.dto.rest.wrapper.ChangePasswordRESTWrapper;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("accessUserForPasswordChangePermissionChecker")
public class AccessUserForPasswordChangePermissionChecker extends AccessUserPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        if (argument instanceof ChangePasswordRESTWrapper wrapper && wrapper.getCommand() != null
                && wrapper.getCommand().getUserUuid() != null) {
            return super.check(loggedInUser, wrapper.getCommand().getUserUuid());
        }
        return false;
    }
}
