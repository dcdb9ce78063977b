/*
 * Turns a peer event saying that a download of a forwarded delivery has started elsewhere into a
 * local download protocol entry. The handler checks a config switch, then resolves the share from
 * the event's originator share UUID. It then picks the matching forwarded delivery inside that
 * share and gathers sender info, subject and file names before saving. A missing share or delivery
 * ends the call with a log line instead of an exception. The whole call runs in one transaction.
 */
package com.dravanix.secumails.domain.protocol.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.secumails.domain.protocol.model.SaveDownloadProtocol;
import com.dravanix.server.manager.download.DownloadManagerImpl;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.trust_networks.peer_event.DeliveryDownloadStartedPeerEventReceiver;
import com.dravanix.trust_networks.peer_event.PeerEventPayload;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
@RequiredArgsConstructor
public class DeliveryDownloadStartedPeerEventListener implements DeliveryDownloadStartedPeerEventReceiver {

    private final SaveDownloadProtocol saveDownloadProtocol;
    private final IConfigManager configManager;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final IFileNodeRepository fileNodeRepository;

    @Transactional
    @Override
    public void onPeerDeliveryDownloadStarted(UniformPreciseTime when, PeerEventPayload.DeliveryDownloadStarted event) {
        // The switch is checked before any repository access, so a disabled protocol costs no
        // queries.
        if (!configManager.findValueBoolean("dravanix.delivery.protocol.download.enabled")) {
            log.debug("Download protocol disabled, skipping remote download protocol entry for share [{}]",
                    event.originatorSourceSystemShareUuid());
            return;
        }

        // Find the delivery share by source system UUID
        IDeliveryShare deliveryShare = deliveryShareRepository.findByUuid(
                event.originatorSourceSystemShareUuid().toString());
        if (deliveryShare == null) {
            log.warn("Could not find delivery share [{}] for remote download protocol entry",
                    event.originatorSourceSystemShareUuid());
            return;
        }

        // Find the delivery containing the downloaded files among forwarded deliveries.
        // Prefer receiverDeliveryUuid (our local UUID) when available, fall back to matching
        // deliveryUuid against the remote delivery UUID.
        Optional<IDelivery> delivery = deliveryShare.getDeliveries().stream()
                .filter(IDelivery::isForwarded)
                .filter(d -> event.receiverDeliveryUuid() != null
                        ? event.receiverDeliveryUuid().toString().equals(d.getUuid())
                        : event.deliveryUuid().equals(d.getRemoteDeliveryUuid()))
                .findFirst();

        if (delivery.isEmpty()) {
            log.info("Delivery not found locally (may have been deleted), ours [{}] theirs [{}], skipping protocol entry",
                    event.receiverDeliveryUuid(), event.deliveryUuid());
            return;
        }

        IDelivery foundDelivery = delivery.get();
        // Sender email and UUID both come from this delivery together with its share.
        final var senderInfo = DownloadManagerImpl.SenderInfo.of(foundDelivery, deliveryShare);
        // A delivery without a message gets an empty subject rather than null.
        final String subject = foundDelivery.getMessage() != null
                ? foundDelivery.getMessage().getSubject()
                : "";
        // The file list holds the names of every file node stored under the share's id, not only
        // those of the matched delivery.
        final List<String> files = fileNodeRepository.findAllByShareId(deliveryShare.getId()).stream()
                .map(IFileNode::getName).toList();

        // Only IllegalArgumentException from the save is swallowed; any other exception leaves
        // this transactional method and rolls its work back under Spring's default rule for
        // runtime exceptions.
        try {
            // The arguments are IP, event time in epoch millis, downloader email, sender email,
            // downloader UUID, sender UUID, subject and file names, in the order the save method
            // expects.
            saveDownloadProtocol.saveWithoutTicket(
                    event.ipAddress(),
                    when.toEpochMilli(),
                    event.userEmail(),
                    senderInfo.email(),
                    event.userUuid().toString(),
                    senderInfo.uuid(),
                    subject,
                    files
            );
            log.info("Saved remote download protocol entry for share [{}] from [{}]",
                    event.originatorSourceSystemShareUuid(), event.originUrl());
        } catch (IllegalArgumentException e) {
            // Invalid payload data is logged and dropped rather than failing the consumer.
            log.warn("Invalid data in remote download protocol event for share [{}], skipping",
                    event.originatorSourceSystemShareUuid(), e);
        }
    }

}
