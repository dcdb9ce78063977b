/*
 * Decides whether the current SecuForm submitting session may store access keys for an accessible
 * (given by uuid): a file of one of the session's shares
 * (IsFileForSecuFormFromSubmittingSessionPermissionChecker's rule) or the message of such a share.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IShare;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("isFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker")
public class IsFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker extends IsFileForSecuFormFromSubmittingSessionPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        if (super.check(loggedInUser, argument)) {
            return true;
        }
        IShare share = argument instanceof String messageUuid ? deliveryShareRepository.findByDeliveryTemplateMessageUuid(messageUuid) : null;
        return share != null && isShareOfSession(loggedInUser, share.getUuid());
    }
}
