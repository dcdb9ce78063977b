/*
 * What one server tells a peer server about a delivery they share: the receiving side reports
 * downloads, consumption and recipients it could not notify; the sending side reports a sender's
 * SecuPass reset. Delivery uuids are the sender's own (deliveryUuid) and, where known, the
 * addressee's (receiverDeliveryUuid).
 */
package com.dravanix.trust_networks.peer_event;

import java.util.UUID;

public sealed interface PeerEventPayload {

    record DeliveryDownloadStarted(UUID originatorSourceSystemShareUuid, UUID deliveryUuid, UUID receiverDeliveryUuid,
                                   UUID userUuid, String userEmail, String ipAddress, String originUrl) implements PeerEventPayload {
    }

    record DeliveryDownloaded(UUID originatorSourceSystemShareUuid, UUID deliveryUuid, UUID receiverDeliveryUuid,
                              UUID userUuid, String userEmail, String originUrl) implements PeerEventPayload {
    }

    record DeliveryConsumed(UUID originatorSourceSystemShareUuid, UUID deliveryUuid, UUID receiverDeliveryUuid,
                            UUID userUuid, String userEmail, String originUrl) implements PeerEventPayload {
    }

    record RecipientNotNotified(UUID deliveryUuid, UUID receiverDeliveryUuid) implements PeerEventPayload {
    }

    record SenderSecuPassReset(UUID shareUuid, String originUrl) implements PeerEventPayload {
    }
}
