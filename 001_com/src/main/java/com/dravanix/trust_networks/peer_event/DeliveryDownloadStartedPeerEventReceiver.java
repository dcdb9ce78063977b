/*
 * Takes a DeliveryDownloadStarted event that a peer server reported.
 */
package com.dravanix.trust_networks.peer_event;

import com.dravanix.domain.commons.model.UniformPreciseTime;

public interface DeliveryDownloadStartedPeerEventReceiver {

    void onPeerDeliveryDownloadStarted(UniformPreciseTime when, PeerEventPayload.DeliveryDownloadStarted payload);
}
