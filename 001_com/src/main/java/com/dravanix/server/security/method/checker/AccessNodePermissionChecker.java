/*
 * Decides whether the logged-in user may access a node (a file, folder or share) given by uuid or
 * as the node itself: granted when the user holds a membership in the share the node belongs to.
 * The owner of a share holds one of its memberships, so owners pass as well. An unknown uuid is
 * denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.INode;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("accessNodePermissionChecker")
public class AccessNodePermissionChecker extends BasePermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String nodeUuid = extractUuidFromArgument(argument, getArgumentType());
        return shareRepository.isMemberOfShareByNodeUuidAndUserUuid(nodeUuid, loggedInUser.getUuid());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return INode.class;
    }
}
