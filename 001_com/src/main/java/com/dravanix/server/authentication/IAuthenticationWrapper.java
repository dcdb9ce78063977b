/*
 * Injectable access to the user of the current security context, so that callers need not call
 * the static AuthenticationHelper themselves.
 */
package com.dravanix.server.authentication;

import com.dravanix.model.IUser;

public interface IAuthenticationWrapper {

    /**
     * The user of the current security context, or null when nobody is authenticated.
     */
    IUser getLoggedInUser();
}
