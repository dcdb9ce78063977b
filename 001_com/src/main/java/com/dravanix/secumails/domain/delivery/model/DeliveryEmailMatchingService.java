/*
 * Email matching for secured deliveries: whoever is logged in with a personal account (not the
 * anonymous account) reaches a delivery of a share above security level none only with the e-mail
 * address the delivery goes to or comes from. Anonymous visitors and level-none shares are not
 * matched. It answers both when a download is registered for an entered address and when a
 * download ticket is created for a delivery.
 */
package com.dravanix.secumails.domain.delivery.model;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.SecurityUtil;

import jakarta.servlet.http.HttpSession;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
@RequiredArgsConstructor
public class DeliveryEmailMatchingService {

    /** Security level of a share that requires no authentication. */
    private static final int SECURITY_LEVEL_NONE = 0;

    private final FindLoggedInUser findLoggedInUser;
    private final IDeliveryRepository deliveryRepository;
    private final IDeliveryShareRepository deliveryShareRepository;

    /**
     * Present when matching is required and fails: with a delivery found, the logged-in account
     * must be its recipient or sender; without one, the entered address must belong to the
     * logged-in account (an address of no user never does).
     */
    public Optional<DeliveryError> matchEmailIfRequired(Optional<IDelivery> delivery, IUser loggedInUser, IUser recipient, int securityLevel) {
        if (!isMatchingRequired(loggedInUser, securityLevel)) {
            return Optional.empty();
        }
        final boolean matches = delivery
                .map(found -> isRecipientOrSender(found, loggedInUser))
                .orElseGet(() -> recipient != null && sameAddress(loggedInUser.getAddress(), recipient.getAddress()));
        if (matches) {
            return Optional.empty();
        }
        log.info("E-mail of logged in user [{}] does not match the requested delivery", loggedInUser.getUuid());
        return Optional.of(new DeliveryError(DeliveryDomainErrorCode.USER_CANT_ACCESS_DELIVERY));
    }

    /**
     * True when the logged-in account must match the delivery but has no e-mail address, or its
     * address is neither the delivery's recipient's nor its sender's. The account is the request's
     * logged-in user, whose security context Spring keeps in the session; the session itself holds
     * nothing else for this check. The security level is the delivery share's, as when a
     * download is registered. An unknown delivery is left to the caller.
     */
    @Transactional(readOnly = true)
    public boolean isEmailMissingOrInvalid(String deliveryUuid, HttpSession session) {
        final IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        final IDeliveryShare share = deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        if (share == null || !isMatchingRequired(loggedInUser, share.getSecurityLevel())) {
            return false;
        }
        final IDelivery delivery = deliveryRepository.findByUuid(deliveryUuid);
        if (StringUtils.isBlank(loggedInUser.getAddress())) {
            log.info("Logged in user [{}] has no e-mail to match delivery [{}]", loggedInUser.getUuid(), deliveryUuid);
            return true;
        }
        if (!isRecipientOrSender(delivery, loggedInUser)) {
            log.info("E-mail {} of logged in user [{}] does not match delivery [{}]",
                    LogMaskingUtil.anonymizeEmail(loggedInUser.getAddress()), loggedInUser.getUuid(), deliveryUuid);
            return true;
        }
        return false;
    }

    /**
     * Only personal accounts are matched, and only on shares above security level none.
     */
    private static boolean isMatchingRequired(IUser loggedInUser, int securityLevel) {
        return loggedInUser != null && !SecurityUtil.isAnonymousUser(loggedInUser) && securityLevel != SECURITY_LEVEL_NONE;
    }

    /**
     * A forwarded delivery's recipient is its remote address.
     */
    private static boolean isRecipientOrSender(IDelivery delivery, IUser user) {
        final String address = user.getAddress();
        return sameAddress(address, delivery.getRecipientEmail())
                || delivery.getSender() != null && sameAddress(address, delivery.getSender().getAddress());
    }

    /**
     * Ignores case; a blank address matches nothing, not even another blank one.
     */
    private static boolean sameAddress(String address, String other) {
        return StringUtils.isNotBlank(address) && address.equalsIgnoreCase(other);
    }
}
