/*
 * Decides whether the logged-in user is the recipient of a delivery (given by uuid or as the
 * delivery). A delivery without recipient, and an unknown one, is denied.
 * SenderAccessDeliveryPermissionChecker asks the same of the sender through findPartyUuid.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("recipientAccessDeliveryPermissionChecker")
@RequiredArgsConstructor
public class RecipientAccessDeliveryPermissionChecker extends BasePermissionChecker {

    protected final IDeliveryRepository deliveryRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String deliveryUuid = extractUuidFromArgument(argument, getArgumentType());
        return deliveryUuid != null && loggedInUser.getUuid().equals(findPartyUuid(deliveryUuid));
    }

    protected String findPartyUuid(String deliveryUuid) {
        return deliveryRepository.findRecipientUuidByDeliveryUuid(deliveryUuid);
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IDelivery.class;
    }
}
