/*
 * Hands a delivery share on once it is ready, after its recipients were notified or its review
 * finished: publishes a DeliveryShareReadyEvent for the trust-network forwarding, as withdrawing
 * a share publishes a DeliveryShareWithdrawnEvent.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.trust_networks.forwarding.event.DeliveryShareReadyEvent;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RegisterDeliveryShare {

    private final DomainEventPublisher domainEventPublisher;

    public void shareReady(IDeliveryShare deliveryShare) {
        domainEventPublisher.publish(new DeliveryShareReadyEvent(UUID.fromString(deliveryShare.getUuid())));
    }
}
