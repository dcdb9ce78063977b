/*
 * Sends a DeliveryDownloadStarted peer event when a download happens on a share that was forwarded
 * from another system. The payload carries the fields that
 * DeliveryDownloadStartedPeerEventListener reads on the receiving side. The event is addressed by
 * the UUID of the share owner's share member and stamped with the current time. Shares without an
 * extension, or whose extension is not a forwarded delivery, publish nothing.
 */
package com.dravanix.secumails.domain.protocol.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.delivery.IDeliveryShareExtensionRepository;
import com.dravanix.trust_networks.peer_event.PeerEventPayload;
import com.dravanix.trust_networks.peer_event.PeerEventPublisher;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
@RequiredArgsConstructor
public class PublishDownloadStartedPeerEvent {

    private final IDeliveryShareExtensionRepository deliveryShareExtensionRepository;
    private final IDeliveryRepository deliveryRepository;
    private final PeerEventPublisher peerEventPublisher;
    private final LoadConfigService loadConfigService;

    public void publishIfForwarded(IDeliveryShare deliveryShare, String deliveryUuid,
                                   String clientIpAddress, String downloadUserUuid, String downloadUserEmail) {
        var extensionOpt = deliveryShareExtensionRepository.findByDeliveryShareUuid(deliveryShare.getUuid());
        // An absent extension and a non-forwarded one are treated alike: the method returns
        // without publishing.
        if (extensionOpt.isEmpty() || !extensionOpt.get().isForwardedDelivery()) {
            return;
        }

        var extension = extensionOpt.get();
        // This system's own base URL goes out as originUrl, which the listener includes in its log
        // line.
        String originUrl = loadConfigService.loadValueString("dravanix.base.url");
        var delivery = deliveryRepository.findByUuid(deliveryUuid);
        // If no local delivery has this UUID, receiverDeliveryUuid stays null and the receiver
        // falls back to matching deliveryUuid against its remote delivery UUIDs.
        var receiverDeliveryUuid = delivery == null ? null : delivery.getRemoteDeliveryUuid();

        // Every UUID.fromString call throws IllegalArgumentException on a malformed string, and
        // nothing here catches it, so the caller receives it before anything is published.
        peerEventPublisher.publishEvent(
                UUID.fromString(deliveryShare.getOwner().getShareMember().getUuid()),
                UniformPreciseTime.now(),
                new PeerEventPayload.DeliveryDownloadStarted(
                        UUID.fromString(extension.getOriginatorSourceSystemShareUuid()),
                        UUID.fromString(deliveryUuid),
                        receiverDeliveryUuid,
                        UUID.fromString(downloadUserUuid),
                        downloadUserEmail,
                        clientIpAddress,
                        originUrl
                )
        );
    }
}
