/*
 * Withdraws a delivery share on behalf of its creator, behind a release flag. Checks run in order:
 * flag, existence, ownership, each returning its own result variant. Only after all pass is the
 * share withdrawn, audited and announced as a domain event.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.audit.Audit;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.trust_networks.forwarding.event.DeliveryShareWithdrawnEvent;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
@Log4j2
@RequiredArgsConstructor
public class WithdrawDeliveryService {
	static final String RELEASE_FLAG = "dravanix.releaseFlags.secumails.withdrawDelivery.enabled";

	private final IDeliveryShareRepository deliveryShareRepository;
	private final DeliveryShareWithdrawer deliveryShareWithdrawer;
	private final ReleaseFlagResolver releaseFlagResolver;
	private final DomainEventPublisher domainEventPublisher;
	private final Audit audit;
	private final AuditDeliveryDetails auditDeliveryDetails;

	public WithdrawDeliveryResult withdraw(@NonNull IUser sender, @NonNull String deliveryShareUuid) {
		if (!releaseFlagResolver.isReleaseFlagEnabled(RELEASE_FLAG))
			return new WithdrawDeliveryResult.FeatureDisabled();
		var share = deliveryShareRepository.findByUuid(deliveryShareUuid);
		if (share == null)
			return new WithdrawDeliveryResult.NotFound(deliveryShareUuid);
		// Ownership means the sender's UUID equals the share's createdBy value exactly; a null
		// createdBy fails this check.
		if (!sender.getUuid().equals(share.getCreatedBy()))
			return new WithdrawDeliveryResult.NotOwner(deliveryShareUuid);

		log.info("Withdrawing delivery share [{}] by sender [{}]", deliveryShareUuid, sender.getUuid());
		// Audit details are built from the share before it is withdrawn; an empty result skips the
		// audit record but not the withdrawal or the event.
		var auditDetails = auditDeliveryDetails.forShare(SecumailsAuditEventType.DELIVERY_WITHDRAWN, share);
		deliveryShareWithdrawer.withdraw(share);

		auditDetails.ifPresent(details ->
				audit.record(SecumailsAuditEventType.DELIVERY_WITHDRAWN, details.build()));
		// The share UUID must parse as a UUID here, or fromString throws after the withdrawal has
		// already run.
		domainEventPublisher.publish(DeliveryShareWithdrawnEvent.from(UUID.fromString(deliveryShareUuid)));

		log.info("Delivery share [{}] withdrawn successfully", deliveryShareUuid);
		return new WithdrawDeliveryResult.Success();
	}
}
