/*
 * Clears a user from the deliveries that name the user as sender, so the user row can be deleted
 * while the deliveries stay with their recipients. Where the user is also the originator of such
 * a delivery, that reference is cleared too.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class RemoveSenderReferencesFromDeliveries {

    private final IDeliveryRepository deliveryRepository;

    @Transactional
    public void removeSenderReferencesFromDeliveries(IUser user) {
        List<IDelivery> deliveries = deliveryRepository.findAllBySender(user);
        for (IDelivery delivery : deliveries) {
            Delivery entity = (Delivery) delivery;
            entity.setSender(null);
            if (entity.getOriginator() != null && user.getUuid().equals(entity.getOriginator().getUuid())) {
                entity.setOriginator(null);
            }
        }
        log.info("Removed user [{}] as sender from #{} deliveries", user.getUuid(), deliveries.size());
    }
}
