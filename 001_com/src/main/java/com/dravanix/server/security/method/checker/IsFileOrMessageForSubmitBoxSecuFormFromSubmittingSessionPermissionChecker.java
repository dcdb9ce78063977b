/*
 * Decides whether the current submit box submitting session may store access keys for a file or
 * message (given by uuid): the rule of IsFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker
 * for the submit box form.
 */
package com.dravanix.server.security.method.checker;

import org.springframework.stereotype.Component;

@Component("isFileOrMessageForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")
public class IsFileOrMessageForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker
        extends IsFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker {

    @Override
    protected boolean forSubmitBox() {
        return true;
    }
}
