/*
 * Takes a DeliveryDownloaded event that a peer server reported.
 */
package com.dravanix.trust_networks.peer_event;

import com.dravanix.domain.commons.model.UniformPreciseTime;

public interface DeliveryDownloadedPeerEventReceiver {

    void onPeerDeliveryDownloaded(UniformPreciseTime when, PeerEventPayload.DeliveryDownloaded payload);
}
