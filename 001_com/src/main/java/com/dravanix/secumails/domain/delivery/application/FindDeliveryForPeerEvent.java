/*
 * Each method picks exactly one lookup key. When the own uuid is given, only that key is tried, so
 * a miss returns empty without falling back to the partner uuid. A result is kept only if it is a
 * Delivery and is forwarded. find reads without locking; findForUpdate goes through the
 * repository's ForUpdate queries.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IDelivery;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Resolves the forwarded {@link Delivery} a cross-server peer event refers to.
 * <p>
 * If the event carries our own delivery uuid, the delivery is looked up by it;
 * otherwise it is looked up by the partner's delivery uuid, stored locally as the
 * remote delivery uuid.
 */
@Component
@RequiredArgsConstructor
public class FindDeliveryForPeerEvent {
    private final IDeliveryRepository deliveryRepository;

    /** Resolve without lock. */
    public Optional<Delivery> find(@Nullable UUID ownDeliveryUuid, UUID partnerDeliveryUuid) {
        // 1. Our own delivery uuid (byUuid).
        if (ownDeliveryUuid != null) {
            IDelivery byUuid = deliveryRepository.findByUuid(ownDeliveryUuid.toString());
            // A null result, or an IDelivery that is not a Delivery, both become empty before the
            // forwarded filter runs.
            return (byUuid instanceof Delivery d ? Optional.of(d) : Optional.<Delivery>empty())
                    .filter(IDelivery::isForwarded);
        }
        // 2. Fallback: the partner's delivery uuid, stored as our remote delivery uuid.
        return deliveryRepository.findByRemoteDeliveryUuid(partnerDeliveryUuid)
                .filter(IDelivery::isForwarded);
    }

    /**
     * Locking variant of {@link #find(UUID, UUID)}.
     * <p>
     * Call it from inside a transaction; the lock only lives as long as the
     * surrounding transaction.
     */
    public Optional<Delivery> findForUpdate(@Nullable UUID ownDeliveryUuid, UUID partnerDeliveryUuid) {
        if (ownDeliveryUuid != null) {
            // This repository result is not typed as Delivery, so it is narrowed with isInstance
            // and cast before the forwarded check, the same way find does it.
            return deliveryRepository.findByUuidForUpdate(ownDeliveryUuid.toString())
                    .filter(Delivery.class::isInstance)
                    .map(Delivery.class::cast)
                    .filter(IDelivery::isForwarded);
        }
        // The partner-uuid query already yields Delivery, so only the forwarded filter applies.
        return deliveryRepository.findByRemoteDeliveryUuidForUpdate(partnerDeliveryUuid)
                .filter(IDelivery::isForwarded);
    }
}
