/*
 * Records that a delivery was consumed, both for local downloads and for consume reports from peer
 * servers. markConsumed skips deliveries that are already consumed, have no recipient, or are
 * downloaded by their sender without being self-addressed. Otherwise, in one programmatic
 * transaction, it flags the delivery, appends a LOCAL CONSUMED DeliveryEvent and, for forwarded
 * deliveries, publishes a DeliveryConsumed peer event to the share owner. onPeerDeliveryConsumed
 * is the receiving side: it locks the matching local forwarded delivery, then applies the same
 * flag and a REMOTE event, ignoring repeats.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.model.DeliveryInteractionState;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IRecipient;
import com.dravanix.secumails.domain.download.model.DeliveryEvent;
import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.secumails.domain.download.model.DeliveryEvents;
import com.dravanix.secumails.domain.download.model.Origin;
import com.dravanix.server.manager.transfer.DownloadRecipientResolver;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShareExtension;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.delivery.IDeliveryShareExtensionRepository;
import com.dravanix.trust_networks.peer_event.DeliveryConsumedPeerEventReceiver;
import com.dravanix.trust_networks.peer_event.PeerEventPayload;
import com.dravanix.trust_networks.peer_event.PeerEventPublisher;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
@Log4j2
public class MarkDeliveryConsumed implements DeliveryConsumedPeerEventReceiver {
    private final DeliveryEvents deliveryEvents;
    private final LoadConfigService loadConfigService;
    private final DownloadRecipientResolver downloadRecipientResolver;
    private final TransactionTemplate transactionTemplate;
    private final PeerEventPublisher peerEventPublisher;
    private final IDeliveryShareExtensionRepository deliveryShareExtensionRepository;
    private final IDeliveryRepository deliveryRepository;
    private final FindDeliveryForPeerEvent findDeliveryForPeerEvent;

    public void markConsumed(IDelivery delivery, IRecipient recipient) {
        // Checking the state first means repeated downloads add no further CONSUMED events.
        if (delivery.getInteractionState() == DeliveryInteractionState.CONSUMED) {
            return;
        }
        if (delivery.getRecipient() == null) {
            return;
        }
        // When the sender downloads their own delivery, the method returns, unless the sender is
        // also its recipient; in that case the download counts.
        if (delivery.isSender(recipient) && !delivery.isSenderRecipient()) {
            return;
        }

        // The flag change and the event share one transaction. An exception anywhere in the
        // callback, including while publishing, rolls both back.
        transactionTemplate.executeWithoutResult(status -> {
            delivery.markConsumed();

            String baseUrl = loadConfigService.loadValueString("dravanix.base.url");
            // The resolved uuid and address go into the local event and, for forwarded deliveries,
            // into the peer payload as well.
            DownloadRecipientResolver.ResolvedRecipient resolved = downloadRecipientResolver.resolve(recipient);
            deliveryEvents.add(new DeliveryEvent(
                UUID.randomUUID(),
                UUID.fromString(delivery.getUuid()),
                DeliveryEventType.CONSUMED,
                resolved.uuid(),
                resolved.address(),
                UniformPreciseTime.now(),
                Origin.LOCAL,
                baseUrl
            ));

            // A missing extension or a non-forwarded one ends the callback normally, so the flag
            // and the local event still commit.
            Optional<DeliveryShareExtension> extensionOpt =
                deliveryShareExtensionRepository.findByDeliveryUuid(delivery.getUuid());
            if (extensionOpt.isEmpty()) return;
            DeliveryShareExtension extension = extensionOpt.get();
            if (!extension.isForwardedDelivery()) return;

            // Forwarded delivery: report the consume to the owner of the delivery share.
            UUID originatorUserUuid = UUID.fromString(
                extension.getDeliveryShare().getOwner().getShareMember().getUuid());
            // This timestamp is taken separately from the local event's, so the two may differ
            // slightly.
            UniformPreciseTime occurredAt = UniformPreciseTime.now();
            // The payload carries both this delivery's uuid and its stored remote delivery uuid,
            // together with the originator share uuid and the base URL, so the receiving server
            // can locate its own delivery.
            peerEventPublisher.publishEvent(originatorUserUuid, occurredAt,
                new PeerEventPayload.DeliveryConsumed(
                    UUID.fromString(extension.getOriginatorSourceSystemShareUuid()),
                    UUID.fromString(delivery.getUuid()),
                    delivery.getRemoteDeliveryUuid(),
                    resolved.uuid(),
                    resolved.address(),
                    baseUrl
                ));
        });
    }

    /**
     * Handle a CONSUMED event reported by a peer (cross-server). The local
     * {@link Delivery} is resolved and locked via {@link FindDeliveryForPeerEvent};
     * a delivery that is already consumed is left unchanged.
     */
    @Transactional
    public void onPeerDeliveryConsumed(UniformPreciseTime when, PeerEventPayload.DeliveryConsumed payload) {
        // The delivery uuid is the fallback lookup key, so a payload without it cannot be resolved
        // at all.
        if (payload.deliveryUuid() == null) {
            log.warn("Peer reported a consume for share [{}] without a delivery uuid, skipping the consumed event",
                payload.originatorSourceSystemShareUuid());
            return;
        }
        // Because the method is transactional, the row lock lasts until it returns. Concurrent
        // reports for the same delivery run one after the other, and the later one sees CONSUMED.
        Optional<Delivery> resolved = findDeliveryForPeerEvent
            .findForUpdate(payload.receiverDeliveryUuid(), payload.deliveryUuid());
        if (resolved.isEmpty()) {
            log.warn("Peer reported a consume for a delivery we cannot resolve, ours [{}] theirs [{}], skipping the consume event",
                payload.receiverDeliveryUuid(), payload.deliveryUuid());
            return;
        }
        Delivery delivery = resolved.get();
        // Consuming is idempotent here, so a duplicate or late peer report changes nothing.
        if (delivery.getInteractionState() == DeliveryInteractionState.CONSUMED) {
            log.info("Delivery [{}] is already consumed, ignoring remote event", delivery.getUuid());
            return;
        }
        delivery.markConsumed();
        // The event uses the peer's timestamp, user, email and origin URL and is tagged REMOTE. No
        // peer event is published from here, so a report is never echoed back.
        deliveryEvents.add(new DeliveryEvent(
            UUID.randomUUID(),
            UUID.fromString(delivery.getUuid()),
            DeliveryEventType.CONSUMED,
            payload.userUuid(),
            payload.userEmail(),
            when,
            Origin.REMOTE,
            payload.originUrl()
        ));
        log.info("Delivery [{}] marked as consumed by remote event", delivery.getUuid());
    }
}
