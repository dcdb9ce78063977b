/*
 * Decides whether the address of a sign-up body still has to sign up: its account must exist and
 * be a pending one, created automatically for a delivery or invitation and not claimed yet.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUser;
import com.dravanix.server.model.User;

import org.springframework.stereotype.Component;

@Component("signUpRequiredPermissionChecker")
public class SignUpRequiredPermissionChecker extends SignUpPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        User user = findSignUpUser(argument);
        return user != null && user.isAutomaticallyGenerated();
    }
}
