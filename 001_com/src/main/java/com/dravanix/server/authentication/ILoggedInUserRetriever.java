/*
 * Gives the user of the current security context, loaded fresh, or only that user's uuid; both are
 * empty when nobody is logged in.
 */
package com.dravanix.server.authentication;

import com.dravanix.model.IUser;

import java.util.Optional;

public interface ILoggedInUserRetriever {

    Optional<IUser> retrieveLoggedInUser();

    Optional<String> retrieveLoggedInUserUuid();
}
