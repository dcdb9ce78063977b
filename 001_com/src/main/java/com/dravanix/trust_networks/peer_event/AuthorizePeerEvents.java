/*
 * Decides which of the shares and deliveries a peer event names the reporting peer may speak
 * for; each check returns the uuids it allows.
 */
package com.dravanix.trust_networks.peer_event;

import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public interface AuthorizePeerEvents {

    /** Shares, by the uuid the originating system gave them, that the partner user sent here. */
    Set<UUID> checkAccessToDeliveryShares(Set<UUID> deliveryShareUuids, UUID partnerUserUuid);

    /** Deliveries, by their uuid on the peer, forwarded to that peer. */
    Set<UUID> checkAccessToDeliveries(Set<UUID> deliveryUuids, @Nullable UUID peerUserUuid);

    /** Local deliveries forwarded to that peer. */
    Set<UUID> checkAccessToOwnDeliveries(Set<UUID> ownDeliveryUuids, @Nullable UUID peerUserUuid);
}
