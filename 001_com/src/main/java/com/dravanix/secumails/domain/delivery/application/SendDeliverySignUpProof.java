/*
 * Loads a delivery by UUID inside one transaction and, if it is still eligible, hands it to the
 * new-delivery notification service, then logs the send.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.notification.domain.notification.application.NotifyAboutNewDeliveryService;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
@RequiredArgsConstructor
public class SendDeliverySignUpProof {

	private final IDeliveryRepository deliveryRepository;
	private final NotifyAboutNewDeliveryService notifyAboutNewDeliveryService;

	@Transactional
	public void send(String deliveryUuid) {
		var delivery = deliveryRepository.findByUuid(deliveryUuid);
		// Missing deliveries, deliveries without a recipient, and deliveries with state 50 or
		// higher are skipped silently, so repeated calls on such deliveries do nothing.
		if (delivery == null || delivery.getRecipient() == null || delivery.getState() >= 50)
			return;
		notifyAboutNewDeliveryService.notifyAboutNewDelivery(delivery);
		log.info("Sent delivery signup proof for delivery [{}]", deliveryUuid);
	}

}
