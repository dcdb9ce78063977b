/*
 * Decides whether the account of a sign-up body's address needs the code of its two-factor
 * obligation (DAR) to sign up, so that a code may be sent to it: the account must exist and be
 * obliged to two-factor authentication.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.model.User;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("isDarRequiredForUserPermissionChecker")
@RequiredArgsConstructor
public class IsDarRequiredForUserPermissionChecker extends SignUpPermissionChecker {

    private final ISecurityManager securityManager;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        User user = findSignUpUser(argument);
        return user != null && securityManager.checkTfaObligationForUser(user);
    }
}
