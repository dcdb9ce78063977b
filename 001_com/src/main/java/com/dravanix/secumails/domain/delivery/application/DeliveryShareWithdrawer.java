/*
 * Withdraws a delivery share: every delivery of it that is still open (below invalidated, 45) is
 * set to invalidated, so it leaves the recipients' inboxes and can no longer be opened.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IDelivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
@RequiredArgsConstructor
public class DeliveryShareWithdrawer {

    static final int INVALIDATED_STATE = 45;

    private final IDeliveryRepository deliveryRepository;

    @Transactional
    public void withdraw(IDeliveryShare share) {
        int withdrawn = 0;
        for (IDelivery delivery : deliveryRepository.findAllByDeliveryShare(share.getUuid())) {
            if (delivery.getState() < INVALIDATED_STATE) {
                delivery.setState(INVALIDATED_STATE);
                withdrawn++;
            }
        }
        log.debug("Invalidated {} deliveries of delivery share [{}]", withdrawn, share.getUuid());
    }
}
