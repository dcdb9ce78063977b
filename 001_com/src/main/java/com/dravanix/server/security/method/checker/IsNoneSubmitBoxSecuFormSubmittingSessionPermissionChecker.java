/*
 * Decides whether a mail to be registered (MailRESTWrapper) is neither a SecuForm nor a submit box
 * submission, so that senders and submitters may register it with their own roles. SecuForm and
 * submit box mails are registered only from their submitting sessions
 * (IsSecuFormFromSubmittingSessionPermissionChecker, IsSubmitBoxSecuFormSubmittingSessionPermissionChecker).
 * A body without a mail is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.DRAVANIXMail;

import org.springframework.stereotype.Component;

@Component("isNoneSubmitBoxSecuFormSubmittingSessionPermissionChecker")
public class IsNoneSubmitBoxSecuFormSubmittingSessionPermissionChecker extends BasePermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        return argument instanceof MailRESTWrapper wrapper && wrapper.getMail() != null
                && wrapper.getMail().getType() != DRAVANIXMail.MailType.SECUFORM
                && wrapper.getMail().getType() != DRAVANIXMail.MailType.SUBMITBOX;
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return null;
    }
}
