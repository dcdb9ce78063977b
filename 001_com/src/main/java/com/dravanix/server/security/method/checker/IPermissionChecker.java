/*
 * A named rule that decides whether the logged-in user may act on an argument (a uuid, an entity,
 * a request body or a collection of these). CustomAuthorizer looks the checkers up by bean name.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUser;

public interface IPermissionChecker {

    boolean checkPermission(IUser loggedInUser, Object arg);
}
