/*
 * Decides whether the logged-in user may act as owner on a delivery (given by uuid): the delivery
 * share that holds it must pass OwnerAccessExistingSharePermissionChecker's rule, so its owner
 * membership must be the user's. An unknown delivery is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IShare;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("ownerAccessDeliveryPermissionChecker")
@RequiredArgsConstructor
public class OwnerAccessDeliveryPermissionChecker extends OwnerAccessExistingSharePermissionChecker {

    private final IDeliveryShareRepository deliveryShareRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String deliveryUuid = extractUuidFromArgument(argument, getArgumentType());
        IShare share = deliveryUuid == null ? null : deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        return share != null && super.check(loggedInUser, share.getUuid());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IDelivery.class;
    }
}
