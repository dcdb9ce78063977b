/*
 * Resolves which delivery of a delivery share an email address may download and returns that
 * delivery's UUID. It creates a delivery on the fly only for shares whose security level is none.
 * For secured shares under the sign-up-proof policy, an unknown, automatically generated or
 * deliveryless address always gets the same empty Optional. In that case a sign-up-proof event is
 * published if an open delivery exists. Every other refusal goes through denied, which records an
 * audit entry before the exception is thrown.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.model.DeliveryAccessDenialReason;
import com.dravanix.secumails.domain.delivery.model.DeliveryAccessDeniedException;
import com.dravanix.secumails.domain.delivery.model.DeliveryEmailMatchingService;
import com.dravanix.secumails.domain.delivery.model.DeliverySignUpProofRequested;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.service.IDeliveryService;
import com.dravanix.util.Assert;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.SecurityUtil;

import java.util.Optional;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
public class RegisterDownloadService {

    /** Security level of a share that requires no authentication. */
    private static final int SECURITY_LEVEL_NONE = 0;

    /** Deliveries with a state below this value are still open. */
    private static final int DELIVERY_STATE_DONE = 50;

    private final IDeliveryManager deliveryManager;
    private final IDeliveryService deliveryService;
    private final FindUserByEmail findUserByEmail;
    private final DeliveryEmailMatchingService deliveryEmailMatchingService;
    private final FindLoggedInUser findLoggedInUser;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Decides whether secured shares answer with the non-disclosing empty result.
     */
    private final DeliverySignUpProofPolicy deliverySignUpProofPolicy;
    private final AuditDeliveryAccessDenied auditDeliveryAccessDenied;

    /**
     * The qualifier selects the IDeliveryService bean named deliveryService.
     */
    public RegisterDownloadService(IDeliveryManager deliveryManager, @Qualifier("deliveryService") IDeliveryService deliveryService,
        FindUserByEmail findUserByEmail, DeliveryEmailMatchingService deliveryEmailMatchingService,
        FindLoggedInUser findLoggedInUser, ApplicationEventPublisher eventPublisher,
        DeliverySignUpProofPolicy deliverySignUpProofPolicy,
        AuditDeliveryAccessDenied auditDeliveryAccessDenied) {
        this.deliveryManager = deliveryManager;
        this.deliveryService = deliveryService;
        this.findUserByEmail = findUserByEmail;
        this.deliveryEmailMatchingService = deliveryEmailMatchingService;
        this.findLoggedInUser = findLoggedInUser;
        this.eventPublisher = eventPublisher;
        this.deliverySignUpProofPolicy = deliverySignUpProofPolicy;
        this.auditDeliveryAccessDenied = auditDeliveryAccessDenied;
    }

    /**
     * An empty Optional comes only from the non-disclosing branch; every other outcome is a
     * delivery UUID or an exception.
     */
    @Transactional
    public Optional<String> registerDownloadByDelivery(String deliveryShareUuid, String address) {
        // An invalid security level stands for an unknown share and is rejected before any user
        // lookup.
        int share_securityLevel = deliveryManager.findSecurityLevelOfDeliveryShare(deliveryShareUuid);
        if (SecurityUtil.isInvalidSecurityLevel(share_securityLevel)) {
            throw new IllegalArgumentException("Can not find requested delivery share [" + deliveryShareUuid + "]");
        }

        // The result may be null for an unknown address; then no delivery lookup is made and the
        // delivery stays empty.
        IUser recipient = findUserByEmail.findUserByEmail(address);

        Optional<IDelivery> delivery = Optional.empty();
        if (recipient != null) {
            // The lookup matches the recipient or the sender, so the share's sender also resolves
            // to a delivery.
            delivery = deliveryManager.findDeliveryByDeliveryShareUuidAndRecipientOrSender(deliveryShareUuid, recipient);
        }

        // Example: at security level 2 with the policy required, an automatically generated
        // recipient with an open delivery triggers the event and gets an empty result, and so does
        // an unknown address. Shares with security level none never take this branch.
        if (share_securityLevel != SECURITY_LEVEL_NONE && deliverySignUpProofPolicy.isRequired() && !isRegisteredRecipient(recipient, delivery)) {
            // The event is published only for a delivery that has a recipient and a state below
            // DELIVERY_STATE_DONE.
            delivery
                .filter(currentDelivery -> currentDelivery.getRecipient() != null && currentDelivery.getState() < DELIVERY_STATE_DONE)
                .ifPresent(currentDelivery -> eventPublisher.publishEvent(new DeliverySignUpProofRequested(currentDelivery.getUuid())));
            log.info("Handled non-disclosing download registration for delivery share [{}] with security level {}", deliveryShareUuid, share_securityLevel);
            return Optional.empty();
        }

        // Activity is checked before email matching, so a share with no open delivery is refused
        // even when the email would match.
        ensureDeliveryShareIsActive(deliveryShareUuid, share_securityLevel, address, delivery);

        // A present result from the matcher means the logged-in user's email does not match, which
        // is a denial.
        if (deliveryEmailMatchingService.matchEmailIfRequired(delivery, findLoggedInUser.findLoggedInUser(), recipient, share_securityLevel)
            .isPresent()) {
            log.info("Rejected download registration for delivery share [{}]: email does not match", deliveryShareUuid);
            throw denied(deliveryShareUuid, share_securityLevel, address, DeliveryAccessDenialReason.EMAIL_MISMATCH);
        }

        // Without an existing delivery, self-registration is allowed only on shares with security
        // level none.
        if (delivery.isEmpty()) {
            if (share_securityLevel != SECURITY_LEVEL_NONE) {
                log.warn("Rejected self-registration for delivery share [{}] with security level {}", deliveryShareUuid, share_securityLevel);
                throw denied(deliveryShareUuid, share_securityLevel, address, DeliveryAccessDenialReason.SELF_REGISTRATION_NOT_ALLOWED);
            }

            // The recipient is looked up again after deliver, since the first lookup may have
            // returned null. Any failure of either call becomes an IllegalArgumentException with
            // the address anonymized.
            try {
                this.deliveryService.deliver(deliveryShareUuid, address);
                recipient = this.findUserByEmail.findUserByEmail(address);
            } catch (Exception e) {
                throw new IllegalArgumentException("Can not create delivery for [" + deliveryShareUuid + " and "
                    + LogMaskingUtil.anonymizeEmail(address) + "]");
            }
            log.debug("Added recipient '{}' to share [{}]", LogMaskingUtil.anonymizeEmail(address), deliveryShareUuid);
            // If the lookup after deliver still finds no user, the method stops here.
            Assert.notNull(recipient, "It is not possible to deliver for: " + LogMaskingUtil.anonymizeEmail(address));
            log.info("Redirecting to level 1 delivery. Recipient '{}' for delivery share [{}] not yet registered in system", recipient.getUuid(),
                deliveryShareUuid);
        }

        // This second delivery lookup only happens on the self-registration path; otherwise the
        // delivery is already present.
        if (delivery.isEmpty()) {
            delivery = deliveryManager.findDeliveryByDeliveryShareUuidAndRecipientOrSender(deliveryShareUuid, recipient);
        }
        // The delivery is still missing only if deliver did not produce a delivery retrievable for
        // this recipient.
        if (delivery.isEmpty()) {
            throw new IllegalArgumentException(
                "unable to load delivery for [" + deliveryShareUuid + "] and " + LogMaskingUtil.anonymizeEmail(address));
        }

        return Optional.of(delivery.get().getUuid());
    }

    /**
     * All three conditions must hold: an automatically generated user counts as unregistered even
     * when it has a delivery.
     */
    private static boolean isRegisteredRecipient(IUser recipient, Optional<IDelivery> delivery) {
        return recipient != null && !recipient.isAutomaticallyGenerated() && delivery.isPresent();
    }

    /**
     * Denies the access unless the recipient's delivery is still open or, if there is no delivery for
     * the recipient yet, the share has at least one open delivery.
     */
    private void ensureDeliveryShareIsActive(String deliveryShareUuid, int securityLevel, String address, Optional<IDelivery> delivery) {
        // Example: an own delivery in state 50 is refused even if other deliveries of the share
        // are open. Without an own delivery, any delivery of the share below 50 suffices. A null
        // set is refused.
        boolean allowed = delivery
            .map(d -> d.getState() < DELIVERY_STATE_DONE)
            .orElseGet(() -> {
                Set<? extends IDelivery> deliveries = deliveryManager.findDeliveriesByShare(deliveryShareUuid);
                return deliveries != null && deliveries.stream().anyMatch(d -> d.getState() < DELIVERY_STATE_DONE);
            });

        if (!allowed) {
            log.info("Rejected download registration for delivery share [{}]: no open delivery", deliveryShareUuid);
            throw denied(deliveryShareUuid, securityLevel, address, DeliveryAccessDenialReason.NO_OPEN_DELIVERY);
        }
    }

    /** Audits the denial and builds the exception. */
    private DeliveryAccessDeniedException denied(
        String deliveryShareUuid, int securityLevel, String address, DeliveryAccessDenialReason reason) {
        // Every denial is audited here at construction time, and the callers throw the returned
        // exception immediately.
        auditDeliveryAccessDenied.accessDenied(deliveryShareUuid, securityLevel, address, reason);
        return new DeliveryAccessDeniedException(deliveryShareUuid, reason);
    }

}
