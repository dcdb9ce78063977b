/*
 * Decides whether a mail's share (given by uuid) belongs to the current SecuForm submitting
 * session: a SecuForm share of the session's form that the session's user created
 * (SubmittingSessionPermissionChecker.isShareOfSession). The submit box sibling flips forSubmitBox.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("isShareForSecuFormFromSubmittingSessionPermissionChecker")
public class IsShareForSecuFormFromSubmittingSessionPermissionChecker extends SubmittingSessionPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        return argument instanceof String shareUuid && isShareOfSession(loggedInUser, shareUuid);
    }
}
