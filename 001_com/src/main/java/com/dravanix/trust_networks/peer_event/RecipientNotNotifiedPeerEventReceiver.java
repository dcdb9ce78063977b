/*
 * Takes a RecipientNotNotified event that a peer server reported.
 */
package com.dravanix.trust_networks.peer_event;

import com.dravanix.domain.commons.model.UniformPreciseTime;

public interface RecipientNotNotifiedPeerEventReceiver {

    void onPeerRecipientNotNotified(UniformPreciseTime when, PeerEventPayload.RecipientNotNotified payload);
}
