/*
 * Decides whether the logged-in user may download the segments of a file (given by uuid or as the
 * file): the REST download streams a file only through the caller's own delivery, so the user must
 * be the recipient of a delivery of the share the file lies in. An unknown file is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IFileNode;
import com.dravanix.model.IShare;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("accessFileNodeSegmentsPermissionChecker")
@RequiredArgsConstructor
public class AccessFileNodeSegmentsPermissionChecker extends BasePermissionChecker {

    private final IDeliveryRepository deliveryRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String fileUuid = extractUuidFromArgument(argument, getArgumentType());
        IShare share = fileUuid == null ? null : shareRepository.findByNodeUuid(fileUuid);
        return share != null && deliveryRepository.existsByDeliveryShareUuidAndRecipient(share.getUuid(), loggedInUser);
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IFileNode.class;
    }
}
