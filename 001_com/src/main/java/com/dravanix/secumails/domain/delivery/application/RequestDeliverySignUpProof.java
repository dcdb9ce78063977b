/*
 * Publishes a sign-up-proof request for one delivery when the policy requires proof and the given
 * address belongs to that delivery's automatically generated recipient. In every other case it
 * returns silently, so the caller gets no signal about which check failed.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.model.DeliverySignUpProofRequested;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.util.StringUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class RequestDeliverySignUpProof {

    private final IDeliveryRepository deliveryRepository;
    private final ApplicationEventPublisher eventPublisher;
    private final DeliverySignUpProofPolicy deliverySignUpProofPolicy;

    @Transactional
    public void request(String deliveryUuid, String address) {
        // Null inputs and a disabled policy return before any repository access.
        if (deliveryUuid == null || address == null || !deliverySignUpProofPolicy.isRequired()) {
            return;
        }
        // Both addresses are normalized before comparing, so differently written forms of one
        // address still match; a recipient that is not an IUser never qualifies.
        IDelivery delivery = deliveryRepository.findByUuid(deliveryUuid);
        // Only open, secured deliveries to an automatically generated recipient with the given address qualify.
        if (delivery == null
                || delivery.getSecurityLevel() <= 0
                || delivery.getState() >= 50
                || !(delivery.getRecipient() instanceof IUser recipient)
                || !recipient.isAutomaticallyGenerated()
                || !StringUtil.normalizeEmailAddress(address).equals(StringUtil.normalizeEmailAddress(recipient.getAddress()))) {
            return;
        }
        // The event carries the UUID of the loaded delivery, within the same transaction as the
        // lookup.
        eventPublisher.publishEvent(new DeliverySignUpProofRequested(delivery.getUuid()));
    }
}
