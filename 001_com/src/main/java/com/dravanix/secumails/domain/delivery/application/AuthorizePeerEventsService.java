/*
 * Implements the AuthorizePeerEvents checks by reducing a set of requested UUIDs to those the
 * sending partner may act on. Delivery shares are matched by a repository query on their
 * originator and sender. Deliveries are loaded as peer projections and filtered in memory by their
 * peer marker. All three checks return unmodifiable sets and answer an empty request without
 * touching the repository.
 */
package com.dravanix.secumails.domain.delivery.application;

import static java.util.stream.Collectors.toUnmodifiableSet;

import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.delivery.IDeliveryShareExtensionRepository;
import com.dravanix.server.persistence.delivery.OwnDeliveryPeerProjection;
import com.dravanix.server.persistence.delivery.RemoteDeliveryPeerProjection;
import com.dravanix.trust_networks.peer_event.AuthorizePeerEvents;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Determines which delivery shares and deliveries a partner is authorized to send peer events for.
 * Each check returns the subset of the given UUIDs the partner may access.
 */
@Service
@RequiredArgsConstructor
public class AuthorizePeerEventsService implements AuthorizePeerEvents {

    private static final Logger log = LogManager.getLogger(AuthorizePeerEventsService.class);

    private final IDeliveryShareExtensionRepository deliveryShareExtensionRepository;
    private final IDeliveryRepository deliveryRepository;

    @Override
    public Set<UUID> checkAccessToDeliveryShares(Set<UUID> deliveryShareUuids, UUID partnerUserUuid) {
        // The early return skips a query with an empty IN list and hands back an immutable empty
        // set.
        if (deliveryShareUuids.isEmpty()) return Set.of();
        // This repository query takes UUIDs as strings, so both the share UUIDs and the partner
        // UUID are converted, and the result is parsed back with UUID.fromString.
        var uuidStrings = deliveryShareUuids.stream().map(UUID::toString).toList();
        var authorized = deliveryShareExtensionRepository.findOriginatorShareUuidsSentBy(
            uuidStrings, partnerUserUuid.toString());
        return authorized.stream().map(UUID::fromString).collect(toUnmodifiableSet());
    }

    @Override
    public Set<UUID> checkAccessToDeliveries(Set<UUID> deliveryUuids, @Nullable UUID peerUserUuid) {
        if (deliveryUuids.isEmpty()) return Set.of();
        // This query takes the UUID set directly and its projection already returns UUID values,
        // so no string conversion is needed here.
        return deliveryRepository.findPeersByRemoteDeliveryUuidIn(deliveryUuids).stream()
            .filter(d -> isForwardedToPeer(d, peerUserUuid))
            .map(RemoteDeliveryPeerProjection::getRemoteDeliveryUuid)
            .collect(toUnmodifiableSet());
    }

    @Override
    public Set<UUID> checkAccessToOwnDeliveries(Set<UUID> ownDeliveryUuids, @Nullable UUID peerUserUuid) {
        if (ownDeliveryUuids.isEmpty()) return Set.of();
        var uuidStrings = ownDeliveryUuids.stream().map(UUID::toString).toList();
        // Own-delivery projections carry their UUID as a string, hence the string input and the
        // parse after filtering.
        return deliveryRepository.findPeersByUuidIn(uuidStrings).stream()
            .filter(d -> isForwardedToPeer(d.getOwnDeliveryUuid(), d.getPeerUuid(), peerUserUuid))
            .map(OwnDeliveryPeerProjection::getOwnDeliveryUuid)
            .map(UUID::fromString)
            .collect(toUnmodifiableSet());
    }

    /**
     * A delivery without peer marker (a connection-era forward) is accepted, with a warning if the event
     * came from a peer. A delivery with a peer marker is only accepted from exactly that peer.
     */
    private boolean isForwardedToPeer(RemoteDeliveryPeerProjection d, @Nullable UUID peerUserUuid) {
        return isForwardedToPeer(d.getRemoteDeliveryUuid(), d.getPeerUuid(), peerUserUuid);
    }

    /**
     * The delivery UUID is typed Object because it is only logged, which lets both the UUID and
     * the string projection use this check.
     */
    private boolean isForwardedToPeer(Object deliveryUuid, @Nullable UUID tagPeerUserUuid, @Nullable UUID peerUserUuid) {
        // No marker means the delivery is accepted whatever peer is given, including none; only
        // the log level differs.
        if (tagPeerUserUuid == null) {
            if (peerUserUuid != null) {
                log.warn("Delivery [{}] has no peer marker (connection-era forward); accepting the peer "
                    + "event without partner verification", deliveryUuid);
            } else {
                log.info("Delivery [{}] has no peer marker; accepting the event from a "
                    + "connection-authenticated partner", deliveryUuid);
            }
            return true;
        }
        // With a marker, only an exact match passes: marker A accepts caller A, while caller B or
        // a null caller is refused, because Objects.equals of a non-null value with null is false.
        return Objects.equals(tagPeerUserUuid, peerUserUuid);
    }

}
