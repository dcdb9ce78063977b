/*
 * Decides whether the current SecuForm submitting session may look up the public key of an
 * address: the address must be a valid recipient of the session's form (ISecuForm.isValidRecipient).
 * The submit box sibling overrides isValidRecipient.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.ISecuForm;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("isValidRecipientForSecuFormFromSubmittingSessionPermissionChecker")
public class IsValidRecipientForSecuFormFromSubmittingSessionPermissionChecker extends SubmittingSessionPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        return loggedInUser != null && argument instanceof String email
                && findSessionSecuFormOfKind().filter(secuForm -> isValidRecipient(secuForm, loggedInUser, email)).isPresent();
    }

    protected boolean isValidRecipient(ISecuForm secuForm, IUser loggedInUser, String email) {
        return secuForm.isValidRecipient(email);
    }
}
