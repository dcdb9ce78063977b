/*
 * Decides whether a file (given by uuid) may be uploaded by the current submit box submitting
 * session: the rule of IsFileForSecuFormFromSubmittingSessionPermissionChecker for the submit box
 * form.
 */
package com.dravanix.server.security.method.checker;

import org.springframework.stereotype.Component;

@Component("isFileForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")
public class IsFileForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker extends IsFileForSecuFormFromSubmittingSessionPermissionChecker {

    @Override
    protected boolean forSubmitBox() {
        return true;
    }
}
