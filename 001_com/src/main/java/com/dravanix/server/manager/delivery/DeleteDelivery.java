/*
 * Deletes single deliveries and the deliveries tied to a user. A delivery is first detached from
 * the delivery share that holds it (join table NODE_DELIVERY), then its delivery events and its
 * own row are removed. Used by the user deletion for the deliveries the user created and those
 * the user received.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.download.model.DeliveryEvents;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class DeleteDelivery {

    private final IDeliveryRepository deliveryRepository;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final DeliveryEvents deliveryEvents;

    @Transactional
    public void deleteDelivery(IDelivery delivery) {
        log.info("Deleting delivery [{}]", delivery.getUuid());
        var share = deliveryShareRepository.findByDeliveryUuid(delivery.getUuid());
        if (share != null) {
            share.getDeliveries().remove(delivery);
        }
        deliveryEvents.deleteByDeliveryUuid(UUID.fromString(delivery.getUuid()));
        deliveryRepository.delete((Delivery) delivery);
    }

    /**
     * Deletes every delivery whose createdBy is the user's uuid.
     */
    @Transactional
    public void deleteDeliveriesByUser(IUser user) {
        String userUuid = user.getUuid();
        Specification<Delivery> createdByUser = (root, query, builder) -> builder.equal(root.get("createdBy"), userUuid);
        List<Delivery> deliveries = deliveryRepository.findAll(createdByUser);
        deliveries.forEach(this::deleteDelivery);
        log.info("Deleted #{} deliveries created by user [{}]", deliveries.size(), userUuid);
    }

    /**
     * Deletes every delivery whose local recipient has the user's address.
     */
    @Transactional
    public void deleteDeliveriesByRecipient(IUser user) {
        List<IDelivery> deliveries = deliveryRepository.findAllByRecipientAddress(user.getEmail());
        deliveries.forEach(this::deleteDelivery);
        log.info("Deleted #{} deliveries received by user [{}]", deliveries.size(), user.getUuid());
    }
}
