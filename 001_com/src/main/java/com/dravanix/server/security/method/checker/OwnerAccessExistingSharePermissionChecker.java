/*
 * Decides whether the logged-in user may act as owner on an existing share, given by uuid or as
 * the share itself: the share must exist and its owner membership must belong to the user. A
 * share whose owner was removed has no owner and is denied. The checkPermission override adds a
 * read-only transaction, since the owner and its member are loaded lazily.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IShare;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ownerAccessExistingSharePermissionChecker")
public class OwnerAccessExistingSharePermissionChecker extends BasePermissionChecker {

    @Override
    @Transactional(readOnly = true)
    public boolean checkPermission(IUser loggedInUser, Object arg) {
        return super.checkPermission(loggedInUser, arg);
    }

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String shareUuid = extractUuidFromArgument(argument, getArgumentType());
        IShare share = shareRepository.findByUuid(shareUuid);
        if (share == null) {
            return false;
        }
        var owner = share.getOwner();
        return owner != null && owner.getShareMember() != null
                && loggedInUser.getUuid().equals(owner.getShareMember().getUuid());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IShare.class;
    }
}
