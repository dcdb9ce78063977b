/*
 * Lets the owner of a delivery share replace its password through a fixed chain of checks, each
 * ending in its own ResetDeliveryPasswordResult variant rather than an exception. The release flag
 * and the global password-protection switch are checked before any repository access. Then the
 * share is loaded, and ownership and existing password protection are verified. Last, the new
 * password is checked against a policy regex read from configuration. Only when every check passes
 * is the share changed, saved, audited and announced by an event carrying the new hash, all within
 * one transaction.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.audit.Audit;
import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.PlaintextPassword;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.trust_networks.forwarding.event.DeliveryPasswordResetEvent;

import io.vavr.control.Either;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.NonNull;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resets the LVL1 password of an existing DeliveryShare on behalf of its owner (the sender).
 * <p>
 * Gated on the release flag {@value #RELEASE_FLAG}. The operation is additionally gated on the global
 * {@code dravanix.delivery.level1.passwordProtection.enabled} switch — if the LVL1 password feature is
 * configured off for the system the reset path is unavailable too.
 */
@Service
@AllArgsConstructor
@Log4j2
public class ResetDeliveryPasswordService {

	static final String RELEASE_FLAG = "dravanix.releaseFlags.secumails.resetDeliveryPassword.enabled";

	private final IDeliveryShareRepository deliveryShareRepository;
	private final LoadConfigService loadConfigService;
	private final PasswordEncoder passwordEncoder;
	private final ReleaseFlagResolver releaseFlagResolver;
	private final DomainEventPublisher domainEventPublisher;
	private final Audit audit;
	private final AuditDeliveryDetails auditDeliveryDetails;

	/**
	 * Resets the password of the delivery share identified by {@code deliveryShareUuid}.
	 *
	 * @param sender            the authenticated user — must be the owner (creator) of the delivery share
	 * @param deliveryShareUuid the UUID of the {@link IDeliveryShare} whose password shall be reset
	 * @param newPassword       the new plaintext password to be set (validated against the configured policy)
	 * @return the outcome of the operation, never {@code null}
	 */
	@Transactional
	public ResetDeliveryPasswordResult reset(@NonNull final IUser sender,
			@NonNull final String deliveryShareUuid,
			final String newPassword) {

		// 1) Release feature flag
		if (!releaseFlagResolver.isReleaseFlagEnabled(RELEASE_FLAG)) {
			// Both gates return the same FeatureDisabled result, so a caller cannot tell which
			// switch is off.
			return new ResetDeliveryPasswordResult.FeatureDisabled();
		}

		// 2) Global LVL1 password protection switch
		if (!loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.level1.passwordProtection.enabled")) {
			return new ResetDeliveryPasswordResult.FeatureDisabled();
		}

		// 3) Resolve share and enforce authorization (owner only)
		final IDeliveryShare share = deliveryShareRepository.findByUuid(deliveryShareUuid);
		if (share == null) {
			// Existence is checked before ownership, so a missing share reports NotFound even to a
			// non-owner.
			return new ResetDeliveryPasswordResult.NotFound(deliveryShareUuid);
		}
		// A share whose creator is null fails this equality and is reported as NotOwner.
		if (!sender.getUuid().equals(share.getCreatedBy())) {
			return new ResetDeliveryPasswordResult.NotOwner(deliveryShareUuid);
		}

		// 4) This delivery must actually carry a password to reset
		if (!share.isPasswordProtected()) {
			return new ResetDeliveryPasswordResult.NotPasswordProtected(deliveryShareUuid);
		}

		// 5) Validate and encode the new password
		if (newPassword == null || newPassword.isBlank()) {
			// A null or whitespace-only password such as "   " is rejected here, before the policy
			// regex is loaded.
			return new ResetDeliveryPasswordResult.PasswordPolicyViolation();
		}
		final String regex = loadConfigService.loadValueString("dravanix.delivery.lvl1.password.policy.regex");
		final Either<?, PlaintextPassword> candidate =
				PlaintextPassword.from(newPassword, regex);
		// The Left value is discarded, so the caller learns only that the policy failed, not why.
		if (candidate.isLeft()) {
			return new ResetDeliveryPasswordResult.PasswordPolicyViolation();
		}

		// 6) Apply and persist
		share.setPassword(candidate.get(), passwordEncoder);
		// The share is saved only after validation has passed, so no rejected input ever changes
		// stored state.
		deliveryShareRepository.save((DeliveryShare) share);

		// An audit record is written only when forShare yields details; if it is empty, the reset
		// still succeeds without one.
		auditDeliveryDetails.forShare(SecumailsAuditEventType.DELIVERY_PASSWORD_RESET, share)
				.ifPresent(details -> audit.record(SecumailsAuditEventType.DELIVERY_PASSWORD_RESET, details.build()));
		log.info("Password of delivery share [{}] was reset by sender [{}]", deliveryShareUuid, sender.getUuid());

		// 7) Publish the password reset event
		domainEventPublisher.publish(DeliveryPasswordResetEvent.from(
				UUID.fromString(deliveryShareUuid), share.getPasswordHash()));

		// The event above reads the hash after setPassword, so subscribers receive the new hash,
		// not the old one.
		return new ResetDeliveryPasswordResult.Success();
	}
}
