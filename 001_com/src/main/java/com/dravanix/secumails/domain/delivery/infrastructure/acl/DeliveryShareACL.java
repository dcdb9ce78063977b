/*
 * Adapts the delivery share repository and the delivery manager to the application's
 * IDeliveryShareACL port. Two lookups load a delivery share and wrap it in a DeliveryShareWrapper:
 * one by its delivery, the other by its own uuid restricted to its creator. The third method
 * resolves the delivery uuid for the currently logged-in user.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.acl;

import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.application.IDeliveryShareACL;
import com.dravanix.secumails.domain.delivery.application.wrapper.DeliveryShareWrapper;
import com.dravanix.secumails.domain.delivery.model.DeliveryShareId;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.util.Assert;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DeliveryShareACL implements IDeliveryShareACL {

    private final IDeliveryShareRepository deliveryShareRepository;
    private final IDeliveryManager deliveryManager;
    private final FindLoggedInUser findLoggedInUser;

    public DeliveryShareACL(
            IDeliveryShareRepository deliveryShareRepository,
            @Qualifier("deliveryManager") IDeliveryManager deliveryManager,
            FindLoggedInUser findLoggedInUser) {
        this.deliveryShareRepository = deliveryShareRepository;
        this.deliveryManager = deliveryManager;
        this.findLoggedInUser = findLoggedInUser;
    }

    @Override
    public DeliveryShareWrapper getDeliveryShareWrapperByDeliveryId(String deliveryUuid) {
        IDeliveryShare deliveryShare = deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        // A missing share is rejected through Assert.notNull, with the delivery uuid in the
        // message, instead of being wrapped as null.
        Assert.notNull(deliveryShare, "Could not find deliveryShare by deliveryUuid: " + deliveryUuid);
        return new DeliveryShareWrapper(deliveryShare);
    }

    @Override
    public DeliveryShareWrapper getDeliveryShareWrapperByDeliveryShareId(String deliveryShareUuid, String userUuid) {
        // Matching on createdBy as well as on the uuid means a share created by another user is
        // treated as not found.
        IDeliveryShare deliveryShare = deliveryShareRepository.findByUuidAndCreatedBy(deliveryShareUuid, userUuid);
        Assert.notNull(deliveryShare, "Could not find deliveryShare for logged in user by deliveryShareUuid: " + deliveryShareUuid);
        return new DeliveryShareWrapper(deliveryShare);
    }

    @Override
    public String findDeliveryUuidForLoggedInUser(DeliveryShareId deliveryShareId) {
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        // Without a logged-in user the method returns null rather than failing, so callers receive
        // null here.
        if (loggedInUser == null) {
            return null;
        }
        // The share id is passed as a string, and the manager receives the user so that it can
        // match them as recipient or sender.
        return deliveryManager.findDeliveryUuidByDeliveryShareUuidAndRecipientOrSender(deliveryShareId.getId().toString(), loggedInUser);
    }

}
