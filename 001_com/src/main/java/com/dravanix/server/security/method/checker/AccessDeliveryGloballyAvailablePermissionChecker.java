/*
 * Decides whether a delivery (given by uuid) belongs to a share available to everybody (security
 * level 0); the delivery counterpart of AccessNodeGloballyAvailablePermissionChecker. An unknown
 * delivery is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("accessDeliveryGloballyAvailablePermissionChecker")
@RequiredArgsConstructor
public class AccessDeliveryGloballyAvailablePermissionChecker extends AccessNodeGloballyAvailablePermissionChecker {

    private final IDeliveryShareRepository deliveryShareRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String deliveryUuid = extractUuidFromArgument(argument, getArgumentType());
        return deliveryUuid != null && isGloballyAvailable(deliveryShareRepository.findByDeliveryUuid(deliveryUuid));
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IDelivery.class;
    }
}
