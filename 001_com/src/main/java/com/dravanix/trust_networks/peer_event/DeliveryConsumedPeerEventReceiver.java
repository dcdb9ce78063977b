/*
 * Takes a DeliveryConsumed event that a peer server reported.
 */
package com.dravanix.trust_networks.peer_event;

import com.dravanix.domain.commons.model.UniformPreciseTime;

public interface DeliveryConsumedPeerEventReceiver {

    void onPeerDeliveryConsumed(UniformPreciseTime when, PeerEventPayload.DeliveryConsumed payload);
}
