/*
 * The bean "authz" that method security expressions (@authz.checkParam(#arg, 'someChecker')) and
 * request authorization managers call: it runs the permission checker bean of the given name for
 * the logged-in user. A name that names no checker is denied.
 */
package com.dravanix.server.security.method;

import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.security.method.checker.IPermissionChecker;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Log4j2
@Component("authz")
@RequiredArgsConstructor
public class CustomAuthorizer {

    private final Map<String, IPermissionChecker> permissionCheckers;
    private final FindLoggedInUser findLoggedInUser;

    /**
     * Checks the argument (or each element of a collection) with the named checker.
     */
    public boolean checkParam(Object param, String checkerName) {
        IPermissionChecker checker = permissionCheckers.get(checkerName);
        if (checker == null) {
            log.warn("No permission checker named [{}]; access denied", checkerName);
            return false;
        }
        return checker.checkPermission(findLoggedInUser.findLoggedInUser(), param);
    }

    /**
     * Runs a checker that needs no argument.
     */
    public boolean checkMethod(String checkerName) {
        return checkParam(null, checkerName);
    }
}
