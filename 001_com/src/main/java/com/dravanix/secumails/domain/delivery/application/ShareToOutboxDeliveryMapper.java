/*
 * Turns delivery shares into outbox entries: subject, dates and encryption of the share, and each
 * recipient's delivery with whether it was downloaded (consumed). A share without a delivery to a
 * recipient has nothing to show and maps to an empty Optional.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.DeliveryInteractionState;
import com.dravanix.model.IDelivery;
import com.dravanix.secumails.domain.delivery.application.dto.delivery.OutboxDeliveryToDisplay;
import com.dravanix.secumails.domain.delivery.application.wrapper.DeliveryShareWrapper;
import com.dravanix.server.model.IDeliveryShare;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ShareToOutboxDeliveryMapper {

    public List<Optional<OutboxDeliveryToDisplay>> computeOutboxDeliveriesToDisplay(List<DeliveryShareWrapper> deliveryShares) {
        return deliveryShares.stream().map(wrapper -> toDisplay(wrapper.deliveryShare())).toList();
    }

    public Optional<OutboxDeliveryToDisplay> toDisplay(IDeliveryShare share) {
        List<IDelivery> deliveries = share.getDeliveries().stream().filter(d -> d.getRecipientEmail() != null).toList();
        if (deliveries.isEmpty()) {
            return Optional.empty();
        }
        String subject = deliveries.stream().map(IDelivery::getMessage).filter(Objects::nonNull)
                .map(message -> message.getSubject()).findFirst().orElse(null);
        var recipients = deliveries.stream().map(d -> new OutboxDeliveryToDisplay.Recipient(d.getUuid(), d.getRecipientEmail(),
                d.getInteractionState() == DeliveryInteractionState.CONSUMED)).toList();
        return Optional.of(new OutboxDeliveryToDisplay(share.getUuid(), subject, share.getCreatedDate(), share.getExpirationDate(),
                share.isEncrypted(), recipients));
    }
}
