/*
 * The port through which a delivery share's message is forwarded to a remote recipient: create the
 * forwarded delivery for a peer or over a connection, and record the partner's answer.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import java.util.UUID;

public interface CreateForwardedDelivery {

    UUID createForPeer(UUID deliveryShareUuid, String remoteRecipientEmail, UUID peerUuid);

    UUID createOverConnection(UUID deliveryShareUuid, String remoteRecipientEmail);

    void recordPartnerAnswer(UUID localDeliveryUuid, UUID remoteDeliveryUuid);

    void recordPartnerAnswerWithoutDelivery(UUID localDeliveryUuid);
}
