/*
 * Decides whether the logged-in user may access their delivery of a delivery share (given by
 * uuid): granted when the user is the recipient of a delivery of the share, or when the share is
 * available to everybody (security level 0), whose visitors look their delivery up before they
 * are added as recipients. An unknown share is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUser;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("accessDeliveryOfDeliverySharePermissionChecker")
@RequiredArgsConstructor
public class AccessDeliveryOfDeliverySharePermissionChecker extends AccessNodeGloballyAvailablePermissionChecker {

    private final IDeliveryRepository deliveryRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String shareUuid = extractUuidFromArgument(argument, getArgumentType());
        return shareUuid != null && (deliveryRepository.existsByDeliveryShareUuidAndRecipient(shareUuid, loggedInUser)
                || isGloballyAvailable(shareRepository.findByUuid(shareUuid)));
    }
}
