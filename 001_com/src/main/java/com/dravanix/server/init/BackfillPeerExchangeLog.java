/*
 * Records the trust-network exchanges that happened before exchanges were recorded: every
 * delivery received from a peer server (a delivery tagged with the peer whose share names its
 * outside sender) is published as a received PeerExchanged of the sender's e-mail domain with that
 * peer, at the delivery's creation time. Pages through the deliveries by id.
 */
package com.dravanix.server.init;

import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.delivery.ReceivedPeerExchange;
import com.dravanix.trust_networks.domain.peer.model.EmailDomain;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeer;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeers;
import com.dravanix.trust_networks.domain.peer.model.PeerExchanged;
import com.dravanix.trust_networks.domain.peer.model.PeerId;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class BackfillPeerExchangeLog {

    private static final int BATCH_SIZE = 500;

    private final IDeliveryRepository deliveryRepository;
    private final NetworkPeers networkPeers;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Deliveries whose sender address has no domain, or whose peer is no longer known, are
     * skipped, as the live recording skips them.
     *
     * @return true when every delivery was gone through, false when the backfill failed
     */
    public boolean run() {
        try {
            long afterId = 0L;
            int published = 0;
            List<ReceivedPeerExchange> batch;
            do {
                batch = deliveryRepository.findReceivedOverTrustNetworkAfter(afterId, Limit.of(BATCH_SIZE));
                for (ReceivedPeerExchange exchange : batch) {
                    afterId = exchange.deliveryId();
                    if (publish(exchange)) {
                        published++;
                    }
                }
            } while (batch.size() == BATCH_SIZE);
            log.info("Backfilled the peer exchange log with {} received exchanges", published);
            return true;
        } catch (RuntimeException e) {
            log.error("Backfilling the peer exchange log failed; it is retried on the next startup", e);
            return false;
        }
    }

    private boolean publish(ReceivedPeerExchange exchange) {
        Optional<EmailDomain> senderDomain = EmailDomain.ofAddress(exchange.originatorAddress());
        Optional<NetworkPeer> peer = networkPeers.getByUuid(PeerId.from(exchange.peerUuid()));
        if (senderDomain.isEmpty() || peer.isEmpty()) {
            return false;
        }
        Instant exchangedAt = exchange.createdDate() == null ? Instant.now() : Instant.ofEpochMilli(exchange.createdDate());
        eventPublisher.publishEvent(PeerExchanged.received(senderDomain.get().getValue(), peer.get().url(), exchangedAt));
        return true;
    }
}
