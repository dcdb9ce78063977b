/*
 * The port through which a partner system sends a delivery here: create the delivery share for an
 * outside sender, send it to its recipients, and find the deliveries already sent for the partner's
 * own delivery uuids. A repeated call answers with what the first one made.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import com.dravanix.exception.ExternalUsersHaveNoSecuPassSetException;
import com.dravanix.exception.InviteUserToShareException;
import com.dravanix.exception.NoRecipientsForShareAvailableException;
import com.dravanix.exception.RecipientNotAllowedException;
import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.secumails.domain.delivery.model.SenderDeliveryDTO;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public interface ReceiveDeliveryFromPartner {

    DeliveryShareDTO createDeliveryFromPartner(PartnerDeliveryShareDTO delivery) throws InviteUserToShareException,
            RecipientNotAllowedException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * Empty when the share does not exist or the logged-in user does not own it.
     */
    Optional<List<RecipientDeliveryDTO>> sendDeliveryFromPartner(String deliveryShareUuid, boolean suppressNotification,
            @Nullable UUID peerUuid, List<SenderDeliveryDTO> senderDeliveries)
            throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException;

    List<RecipientDeliveryDTO> findAlreadySentDeliveries(String deliveryShareUuid, List<SenderDeliveryDTO> senderDeliveries);
}
