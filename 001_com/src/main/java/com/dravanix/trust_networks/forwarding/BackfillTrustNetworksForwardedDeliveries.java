/*
 * Gives the trust-network deliveries sent before forwarded deliveries existed their forwarded
 * delivery: a sent delivery share (no submit or form share) whose template names a recipient in a
 * trust-network domain, and that holds no delivery to that address, gets a forwarded delivery for
 * it, marked sent at the time of the share's first delivery.
 */
package com.dravanix.trust_networks.forwarding;

import com.dravanix.secumails.domain.delivery.infrastructure.CreateForwardedDeliveryForPastSend;
import com.dravanix.trust_networks.connection.infrastructure.IsEmailDomainInTrustNetworkInterface;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class BackfillTrustNetworksForwardedDeliveries {

    /**
     * Share state from which a delivery share counts as sent.
     */
    private static final int SENT = 25;

    /**
     * Template recipients of sent delivery shares without a delivery to them, with the share's
     * send time (its first delivery, else its creation).
     */
    private static final String UNDELIVERED_TEMPLATE_RECIPIENTS = "select share.uuid, recipient, "
            + "coalesce((select min(d.createdDate) from DeliveryShare s join s.deliveries d where s = share), share.createdDate) "
            + "from DeliveryShare share join share.deliveryTemplate template join template.recipients recipient "
            + "where type(share) = DeliveryShare and share.state >= :sent "
            + "and not exists (select d.id from DeliveryShare s join s.deliveries d left join d.recipient r "
            + "where s = share and lower(coalesce(r.address, d.remoteRecipientEmail)) = lower(recipient))";

    private final EntityManager entityManager;
    private final IsEmailDomainInTrustNetworkInterface isEmailDomainInTrustNetwork;
    private final CreateForwardedDeliveryForPastSend createForwardedDeliveryForPastSend;

    /**
     * Each forwarded delivery is created in its own transaction; an exception stops the backfill
     * and leaves those created so far in place.
     *
     * @return the number of forwarded deliveries created
     */
    public int backfillSentDeliveriesWithoutForwardedDelivery() {
        List<Object[]> candidates = entityManager.createQuery(UNDELIVERED_TEMPLATE_RECIPIENTS, Object[].class)
                .setParameter("sent", SENT)
                .getResultList();
        if (candidates.isEmpty()) {
            return 0;
        }
        Map<String, Boolean> inTrustNetwork = isEmailDomainInTrustNetwork.isEmailDomainInTrustNetwork(
                candidates.stream().map(candidate -> (String) candidate[1]).distinct().toList());
        int backfilled = 0;
        for (Object[] candidate : candidates) {
            String recipient = (String) candidate[1];
            // a share without any recorded time counts as sent now
            long sentAtMillis = candidate[2] instanceof Long sentAt ? sentAt : System.currentTimeMillis();
            if (Boolean.TRUE.equals(inTrustNetwork.get(recipient))
                    && createForwardedDeliveryForPastSend.createForPastSend(
                            UUID.fromString((String) candidate[0]), recipient, sentAtMillis).isPresent()) {
                backfilled++;
            }
        }
        return backfilled;
    }
}
