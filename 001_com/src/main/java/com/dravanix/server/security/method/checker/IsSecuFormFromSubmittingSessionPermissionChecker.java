/*
 * Decides whether a mail to be registered (MailRESTWrapper) is the submission of the current
 * SecuForm submitting session: a mail of type SECUFORM whose SecuForm identifier is the uuid of
 * the session's form (not the submit box form).
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.DRAVANIXMail;

import org.springframework.stereotype.Component;

@Component("isSecuFormFromSubmittingSessionPermissionChecker")
public class IsSecuFormFromSubmittingSessionPermissionChecker extends SubmittingSessionPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        if (loggedInUser == null || !(argument instanceof MailRESTWrapper wrapper) || wrapper.getMail() == null
                || wrapper.getMail().getType() != DRAVANIXMail.MailType.SECUFORM) {
            return false;
        }
        return findSessionSecuFormOfKind().filter(secuForm -> secuForm.getUuid().equals(wrapper.getMail().getSecuFormIdentifier()))
                .isPresent();
    }
}
