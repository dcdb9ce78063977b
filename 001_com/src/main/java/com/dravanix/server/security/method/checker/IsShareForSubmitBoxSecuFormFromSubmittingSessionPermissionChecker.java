/*
 * Decides whether a mail's share (given by uuid) belongs to the current submit box submitting
 * session: a submit share that the session's user created. The rule of
 * IsShareForSecuFormFromSubmittingSessionPermissionChecker for the submit box form.
 */
package com.dravanix.server.security.method.checker;

import org.springframework.stereotype.Component;

@Component("isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")
public class IsShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker extends IsShareForSecuFormFromSubmittingSessionPermissionChecker {

    @Override
    protected boolean forSubmitBox() {
        return true;
    }
}
