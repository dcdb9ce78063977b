/*
 * Decides whether a node (a mail's share or a file, given by uuid or as the node) is available to
 * everybody: its share has security level 0, the level whose mails anybody with the link may
 * download and become a recipient of. Such a mail may be read, forwarded and committed by any
 * receiver or sender. An unknown node is denied. The siblings for a delivery, for being added as
 * recipient and for a delivery of the share reuse isGloballyAvailable.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.INode;
import com.dravanix.model.IShare;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("accessNodeGloballyAvailablePermissionChecker")
public class AccessNodeGloballyAvailablePermissionChecker extends BasePermissionChecker {

    private static final int SECURITY_LEVEL_NONE = 0;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String nodeUuid = extractUuidFromArgument(argument, getArgumentType());
        return nodeUuid != null && isGloballyAvailable(shareRepository.findByNodeUuid(nodeUuid));
    }

    protected static boolean isGloballyAvailable(IShare share) {
        return share != null && share.getSecurityLevel() == SECURITY_LEVEL_NONE;
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return INode.class;
    }
}
