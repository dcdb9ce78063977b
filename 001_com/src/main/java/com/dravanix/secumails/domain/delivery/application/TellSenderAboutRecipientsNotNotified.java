/*
 * Informs a delivery's sender that some recipients were not notified, both for local deliveries
 * and for peer events that report a remote recipient. Both paths go through queueNotification. It
 * first tries the SecuForm creator path, then picks between the SecuForm-specific and the general
 * notification for the sender. It returns whether a sender notification was queued, and metrics
 * are counted only in that case.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.model.IDelivery;
import com.dravanix.model.ISender;
import com.dravanix.model.IShare;
import com.dravanix.notification.domain.notification.application.NotifyAboutRecipientNotNotifiedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSecuFormRecipientNotNotifiedService;
import com.dravanix.server.manager.delivery.RecipientNotNotifiedMetrics;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.SecuFormShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.trust_networks.peer_event.PeerEventPayload;
import com.dravanix.trust_networks.peer_event.RecipientNotNotifiedPeerEventReceiver;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
@RequiredArgsConstructor
public class TellSenderAboutRecipientsNotNotified implements RecipientNotNotifiedPeerEventReceiver {

	private final FindDeliveryForPeerEvent findDeliveryForPeerEvent;
	private final IDeliveryShareRepository deliveryShareRepository;
	private final NotifyAboutRecipientNotNotifiedService notifyAboutRecipientNotNotifiedService;
	private final NotifyAboutSecuFormRecipientNotNotifiedService notifyAboutSecuFormRecipientNotNotifiedService;
	private final TellSecuFormCreatorAboutRecipientsNotNotified tellSecuFormCreator;
	private final RecipientNotNotifiedMetrics recipientNotNotifiedMetrics;
	private final FindUserByEmail findUserByEmail;

	/**
	 * Sender and language come from the first delivery only, while addresses are gathered from
	 * every delivery in the list.
	 */
	public void tellSender(IShare share, List<IDelivery> notNotifiedDeliveries) {
		if (notNotifiedDeliveries.isEmpty()) return;
		IDelivery sample = notNotifiedDeliveries.getFirst();
		Collection<String> recipientAddresses = recipientAddresses(notNotifiedDeliveries);
		if (queueNotification(sample, recipientAddresses, share)) {
			// The metric counts distinct addresses, so two deliveries to the same address count
			// once.
			recipientNotNotifiedMetrics.recordDeactivatedRecipientsReported(recipientAddresses.size());
		} else {
			log.info("Delivery [{}] has no sender to inform that recipients were not notified, or its sender has opted out of emails.", sample.getUuid());
		}
	}

	@Transactional
	@Override
	public void onPeerRecipientNotNotified(UniformPreciseTime peerTimeOfOccurrence, PeerEventPayload.RecipientNotNotified event) {
		// The delivery is resolved from our receiver-side UUID and the peer's UUID; a delivery
		// that cannot be resolved is only logged.
		Optional<Delivery> resolved = findDeliveryForPeerEvent.find(event.receiverDeliveryUuid(), event.deliveryUuid());
		if (resolved.isEmpty()) {
			log.warn("Peer reported a not-notified recipient for a delivery we cannot resolve, ours [{}] theirs [{}], skipping",
					event.receiverDeliveryUuid(), event.deliveryUuid());
			return;
		}
		Delivery delivery = resolved.get();
		IDeliveryShare share = deliveryShareRepository.findByDeliveryUuid(delivery.getUuid());
		if (share == null) {
			log.warn("No delivery share found for delivery [{}], cannot tell the sender that its recipient was not notified", delivery.getUuid());
			return;
		}
		// A peer event concerns exactly one remote recipient, so the metric is incremented by one.
		if (queueNotification(delivery, List.of(delivery.getRemoteRecipientEmail()), share)) {
			recipientNotNotifiedMetrics.recordDeactivatedRecipientsReported(1);
		} else {
			log.info("Delivery [{}] has no sender to inform that its recipient was not notified, or its sender has opted out of emails.", delivery.getUuid());
		}
	}

	private boolean queueNotification(IDelivery delivery, Collection<String> recipientAddresses, IShare share) {
		// The creator check runs before any sender check, so the creator can be told even when the
		// sender is missing, anonymous or opted out; its failures never reach this method.
		if (share instanceof SecuFormShare secuFormShare)
			tellSecuFormCreator.tellCreatorIfSenderCannotChangeRecipients(secuFormShare.getSecuForm(), recipientAddresses, delivery.getLanguage());
		ISender sender = delivery.getOriginatorOrSender();
		// A sender whose address matches the fixed anonymous address, ignoring case, is treated
		// like no sender.
		if (sender == null || "anonymous@localhost.com".equalsIgnoreCase(sender.getAddress()))
			return false;
		if (!findUserByEmail.sendsEmails(sender.getAddress()))
			return false;
		// The SecuForm variant, keyed by the form UUID, is used only when the delivery sender is
		// the form's own sender and holds the recipient-editing role; otherwise the general
		// variant, keyed by the share UUID, is sent.
		if (share instanceof SecuFormShare secuFormShare && isSentByFormSenderWithSecuFormRights(secuFormShare, sender)) {
			notifyAboutSecuFormRecipientNotNotifiedService.notifyAboutRecipientsNotNotified(sender.getAddress(), recipientAddresses, secuFormShare.getSecuForm().getUuid(), delivery.getLanguage());
		} else {
			notifyAboutRecipientNotNotifiedService.notifyAboutRecipientsNotNotified(sender.getAddress(), recipientAddresses, share.getUuid(), delivery.getLanguage());
		}
		return true;
	}

	/**
	 * Addresses are compared ignoring case; a form without a sender never matches.
	 */
	private static boolean isSentByFormSenderWithSecuFormRights(SecuFormShare share, ISender sender) {
		var secuForm = share.getSecuForm();
		if (secuForm == null || secuForm.getSender() == null)
			return false;
		var formSender = secuForm.getSender();
		return StringUtils.equalsIgnoreCase(formSender.getAddress(), sender.getAddress()) && SecuFormRecipientEditors.canChangeRecipients(formSender);
	}

	/**
	 * Keeps first-seen order and drops duplicate addresses; a delivery with a null recipient fails
	 * here.
	 */
	private static Collection<String> recipientAddresses(List<IDelivery> deliveries) {
		return deliveries.stream()
				.map(delivery -> delivery.getRecipient().getAddress())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
