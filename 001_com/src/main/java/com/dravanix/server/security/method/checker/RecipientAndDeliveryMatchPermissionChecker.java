/*
 * Decides whether the address and the delivery of a delivery sign-up body belong together: the
 * account of the address must be the recipient of the delivery. Bodies that name no delivery are
 * denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUser;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("recipientAndDeliveryMatchPermissionChecker")
@RequiredArgsConstructor
public class RecipientAndDeliveryMatchPermissionChecker extends SignUpPermissionChecker {

    private final IDeliveryRepository deliveryRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String deliveryUuid = deliveryUuidOf(argument);
        User user = deliveryUuid == null ? null : findSignUpUser(argument);
        return user != null && user.getUuid().equals(deliveryRepository.findRecipientUuidByDeliveryUuid(deliveryUuid));
    }
}
