/*
 * Decides whether a file (given by uuid) may be uploaded by the current SecuForm submitting
 * session: the share the file lies in must be a share of the session
 * (IsShareForSecuFormFromSubmittingSessionPermissionChecker's rule). An unknown file is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IShare;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("isFileForSecuFormFromSubmittingSessionPermissionChecker")
public class IsFileForSecuFormFromSubmittingSessionPermissionChecker extends IsShareForSecuFormFromSubmittingSessionPermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        IShare share = argument instanceof String fileUuid ? shareRepository.findByNodeUuid(fileUuid) : null;
        return share != null && super.check(loggedInUser, share.getUuid());
    }
}
