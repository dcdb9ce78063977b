/*
 * Reacts to a locally finished download by storing a LOCAL DOWNLOADED delivery event. When the
 * delivery share is marked as forwarded, it also publishes a DeliveryDownloaded peer event
 * addressed to the share owner's member. Both the local event and the outgoing peer event carry
 * the configured base url as origin. The reverse path, onPeerDeliveryDownloaded, resolves the
 * delivery a peer reported, stores a REMOTE DOWNLOADED event with the peer's message time and
 * origin url, and then notifies the sender.
 */
package com.dravanix.secumails.domain.download.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.model.IDelivery;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.secumails.domain.delivery.application.FindDeliveryForPeerEvent;
import com.dravanix.secumails.domain.download.model.DeliveryEvent;
import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.secumails.domain.download.model.DeliveryEvents;
import com.dravanix.secumails.domain.download.model.Origin;
import com.dravanix.server.event.DownloadFinishedServerEvent;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShareExtension;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.delivery.IDeliveryShareExtensionRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.trust_networks.peer_event.DeliveryDownloadedPeerEventReceiver;
import com.dravanix.trust_networks.peer_event.PeerEventPayload;
import com.dravanix.trust_networks.peer_event.PeerEventPublisher;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records a downloaded delivery event once a download has finished and, for a forwarded delivery, informs the
 * originating system through the trust network. Downloads reported by a peer are recorded as remote delivery events.
 */
@Service
@RequiredArgsConstructor
@Log4j2
public class DownloadFinishedEventListener implements DeliveryDownloadedPeerEventReceiver {

    private final IDownloadTicketRepository downloadTicketRepository;
    private final IDeliveryRepository deliveryRepository;
    private final FindDeliveryForPeerEvent findDeliveryForPeerEvent;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final IDeliveryShareExtensionRepository deliveryShareExtensionRepository;
    private final DeliveryEvents deliveryEvents;
    private final PeerEventPublisher peerEventPublisher;
    private final LoadConfigService loadConfigService;
    private final RemoteDownloadCommittedNotifier remoteDownloadCommittedNotifier;

    @EventListener
    public void onDownloadFinished(DownloadFinishedServerEvent event) {
        // Tickets that no longer exist are ignored.
        IDownloadTicket downloadTicket = downloadTicketRepository.findByUuid(event.getDownloadTicketUuid());
        if (downloadTicket == null) {
            return;
        }

        String deliveryUuid = downloadTicket.getDeliveryUuid();
        // Only a delivery with a share produces an event; without a share the method stops here.
        IDeliveryShare share = deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        if (share == null) {
            return;
        }

        String originUrl = loadConfigService.loadValueString("dravanix.base.url");
        // The event is stored before the forwarding checks, so every local download of a shared
        // delivery is recorded whether or not a peer is told; UUID.fromString throws on a
        // malformed delivery uuid.
        deliveryEvents.add(new DeliveryEvent(
                UUID.randomUUID(),
                UUID.fromString(deliveryUuid),
                DeliveryEventType.DOWNLOADED,
                event.getRecipientUuid(),
                event.getRecipientAddress(),
                UniformPreciseTime.now(),
                Origin.LOCAL,
                originUrl));

        Optional<DeliveryShareExtension> extensionOpt =
                deliveryShareExtensionRepository.findByDeliveryShareUuid(share.getUuid());
        if (extensionOpt.isEmpty()) {
            return;
        }

        DeliveryShareExtension extension = extensionOpt.get();
        // Only forwarded deliveries notify a peer; all others end after the local event.
        if (!extension.isForwardedDelivery()) {
            return;
        }

        IDelivery delivery = deliveryRepository.findByUuid(deliveryUuid);
        // A missing delivery still publishes, with a null remote delivery uuid, instead of
        // stopping.
        UUID remoteDeliveryUuid = delivery == null ? null : delivery.getRemoteDeliveryUuid();

        // The payload names the originator's share uuid, this delivery's uuid and the remote one,
        // so the receiving side can resolve its own delivery.
        peerEventPublisher.publishEvent(
                UUID.fromString(share.getOwner().getShareMember().getUuid()),
                UniformPreciseTime.now(),
                new PeerEventPayload.DeliveryDownloaded(
                        UUID.fromString(extension.getOriginatorSourceSystemShareUuid()),
                        UUID.fromString(deliveryUuid),
                        remoteDeliveryUuid,
                        event.getRecipientUuid(),
                        event.getRecipientAddress(),
                        originUrl));
    }

    @Override
    @Transactional
    public void onPeerDeliveryDownloaded(
            UniformPreciseTime messageGeneratedAt, PeerEventPayload.DeliveryDownloaded deliveryDownloaded) {
        // Without the reported delivery uuid the event cannot be resolved, so it is logged and
        // dropped instead of failing.
        if (deliveryDownloaded.deliveryUuid() == null) {
            log.warn(
                    "Peer reported a download for share [{}] without a delivery uuid, skipping the download event",
                    deliveryDownloaded.originatorSourceSystemShareUuid());
            return;
        }

        Optional<Delivery> deliveryOpt =
                findDeliveryForPeerEvent.find(deliveryDownloaded.receiverDeliveryUuid(), deliveryDownloaded.deliveryUuid());
        // An unresolvable delivery is logged and skipped, so a stray peer event never throws from
        // this transaction.
        if (deliveryOpt.isEmpty()) {
            log.warn(
                    "Peer reported a download for a delivery we cannot resolve, ours [{}] theirs [{}], skipping the download event",
                    deliveryDownloaded.receiverDeliveryUuid(),
                    deliveryDownloaded.deliveryUuid());
            return;
        }

        Delivery delivery = deliveryOpt.get();
        // Uses the peer's message time instead of now, and the peer's origin url, so the event
        // shows when and where the download happened.
        deliveryEvents.add(new DeliveryEvent(
                UUID.randomUUID(),
                UUID.fromString(delivery.getUuid()),
                DeliveryEventType.DOWNLOADED,
                deliveryDownloaded.userUuid(),
                deliveryDownloaded.userEmail(),
                messageGeneratedAt,
                Origin.REMOTE,
                deliveryDownloaded.originUrl()));

        // The sender is notified only after the remote event is added, inside the same
        // @Transactional method.
        remoteDownloadCommittedNotifier.notifySenderOfRemoteDownload(delivery.getUuid(), messageGeneratedAt);
    }
}
