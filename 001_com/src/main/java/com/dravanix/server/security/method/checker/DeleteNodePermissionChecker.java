/*
 * Decides whether the logged-in user may delete a file node (given by uuid or as the file): its
 * creator may, and so may the owner of the share it lies in
 * (OwnerAccessExistingSharePermissionChecker's rule). An unknown file is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IFileNode;
import com.dravanix.model.IShare;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.node.IFileNodeRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("deleteNodePermissionChecker")
@RequiredArgsConstructor
public class DeleteNodePermissionChecker extends OwnerAccessExistingSharePermissionChecker {

    private final IFileNodeRepository fileNodeRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String fileUuid = extractUuidFromArgument(argument, getArgumentType());
        IFileNode file = fileUuid == null ? null : fileNodeRepository.findByUuid(fileUuid);
        if (file == null) {
            return false;
        }
        if (loggedInUser.getUuid().equals(file.getCreatedBy())) {
            return true;
        }
        IShare share = shareRepository.findByNodeUuid(fileUuid);
        return share != null && super.check(loggedInUser, share.getUuid());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IFileNode.class;
    }
}
