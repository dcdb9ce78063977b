/*
 * Decides whether a password-protected delivery may be opened in an HTTP session. A delivery
 * whose share carries no password is always accessible; a protected one only in a session that
 * DeliveryPasswordProtectionVerificationService has marked as verified for this delivery.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import jakarta.servlet.http.HttpSession;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
@RequiredArgsConstructor
public class AccessBlockedByPasswordService {

    private final IDeliveryShareRepository deliveryShareRepository;

    /**
     * False only for a delivery whose share is password protected while the session (null when
     * the request has none) holds no successful password check for it.
     */
    @Transactional(readOnly = true)
    public boolean isAccessible(String deliveryUuid, HttpSession session) {
        final IDeliveryShare share = deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        if (share == null || !share.isPasswordProtected()) {
            return true;
        }
        final boolean verified = session != null
                && session.getAttribute(DeliveryPasswordProtectionVerificationService.VERIFIED_DELIVERIES_SESSION_ATTRIBUTE) instanceof Set<?> deliveries
                && deliveries.contains(deliveryUuid);
        if (!verified) {
            log.info("Access to password protected delivery [{}] blocked: no verified password in the session", deliveryUuid);
        }
        return verified;
    }
}
