/*
 * The bean behind IAuthenticationWrapper: hands the question for the logged-in user on to
 * AuthenticationHelper, which returns a user entity kept as principal as it is and loads any other
 * principal from the user repository.
 */
package com.dravanix.server.authentication;

import com.dravanix.model.IUser;
import com.dravanix.server.security.AuthenticationHelper;

import org.springframework.stereotype.Component;

@Component("authenticationWrapper")
public class AuthenticationWrapper implements IAuthenticationWrapper {

    @Override
    public IUser getLoggedInUser() {
        return AuthenticationHelper.getLoggedInUser();
    }
}
