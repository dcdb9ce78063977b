/*
 * Decides, without an argument, whether the current session is a SecuForm submitting session of
 * either kind (a SecuForm or the submit box form), so that it may read the public key of the user
 * it is logged in as.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("isSecuFormSubmittingSessionPermissionChecker")
public class IsSecuFormSubmittingSessionPermissionChecker extends SubmittingSessionPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        return loggedInUser != null && findSessionSecuForm().isPresent();
    }
}
