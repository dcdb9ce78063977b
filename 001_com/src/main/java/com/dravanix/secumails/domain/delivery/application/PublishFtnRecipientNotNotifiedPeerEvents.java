/*
 * Reacts to a RecipientsNotNotifiedEvent by loading the named delivery share and publishing one
 * RecipientNotNotified peer event per listed delivery uuid to the share owner. All events in one
 * batch share a single timestamp. senderDeliveryUuidsOf builds a lookup from each local delivery
 * uuid to its remote delivery uuid, so every payload can carry the sender-side uuid when it is
 * known.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.model.IDelivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.trust_networks.forwarding.event.RecipientsNotNotifiedEvent;
import com.dravanix.trust_networks.peer_event.PeerEventPayload;
import com.dravanix.trust_networks.peer_event.PeerEventPublisher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Turns a {@link RecipientsNotNotifiedEvent} into peer events: each recipient of the
 * forwarded delivery share that could not be notified is reported to the sender's
 * home server.
 */
@Service
@RequiredArgsConstructor
@Log4j2
public class PublishFtnRecipientNotNotifiedPeerEvents {

    private final IDeliveryShareRepository deliveryShareRepository;
    private final PeerEventPublisher peerEventPublisher;

    @EventListener
    public void onRecipientsNotNotified(RecipientsNotNotifiedEvent event) {
        UUID deliveryShareUuid = event.getDeliveryShareUuid();
        // When the share is missing, the event is logged and dropped, and nothing is published.
        IDeliveryShare deliveryShare = deliveryShareRepository.findByUuid(deliveryShareUuid.toString());
        if (deliveryShare == null) {
            log.warn("Delivery share [{}] not found, cannot report its not-notified recipients to the sender's home server",
                deliveryShareUuid);
            return;
        }
        // The share owner's member uuid is the target of every event in this batch.
        UUID senderUserUuid = UUID.fromString(deliveryShare.getOwner().getShareMember().getUuid());
        UniformPreciseTime occurredAt = UniformPreciseTime.now();
        // Map each recipient delivery uuid to the sender's delivery uuid, where known.
        Map<UUID, UUID> senderUuidByRecipient = senderDeliveryUuidsOf(deliveryShare);
        // For example, if the event lists uuids A and B and the share maps only A to X, two events
        // go out, (A, X) and (B, null). A listed uuid that is not among the share's deliveries
        // also gets null.
        event.getDeliveryUuids()
            .forEach(notNotifiedUuid -> peerEventPublisher.publishEvent(senderUserUuid, occurredAt,
                new PeerEventPayload.RecipientNotNotified(notNotifiedUuid, senderUuidByRecipient.get(notNotifiedUuid))));
        // The logged count is the number of listed uuids, which equals the events published when
        // no publish call throws.
        log.info("Reported {} not-notified recipient(s) of forwarded share [{}] to the sender's home server.",
            event.getDeliveryUuids().size(), deliveryShareUuid);
    }

    /**
     * The recipient→sender delivery-uuid map from the share's deliveries. Empty when
     * the share carries no deliveries; deliveries without a remote delivery uuid are
     * left out, so a per-uuid {@code get} returns {@code null} for them.
     */
    private static Map<UUID, UUID> senderDeliveryUuidsOf(IDeliveryShare deliveryShare) {
        // Null deliveries give an empty map, so every payload then carries a null sender uuid.
        if (deliveryShare.getDeliveries() == null) {
            return Map.of();
        }
        Map<UUID, UUID> map = new HashMap<>();
        for (IDelivery delivery : deliveryShare.getDeliveries()) {
            if (delivery.getRemoteDeliveryUuid() != null) {
                // The key is parsed from the delivery's string uuid, so it matches the UUIDs in
                // the event list; the remote uuid is already a UUID.
                map.put(UUID.fromString(delivery.getUuid()), delivery.getRemoteDeliveryUuid());
            }
        }
        return map;
    }
}
