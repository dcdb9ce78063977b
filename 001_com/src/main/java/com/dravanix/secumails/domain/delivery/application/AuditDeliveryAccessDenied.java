/*
 * Records a denied access to a delivery share as a DELIVERY_ACCESS_DENIED audit event. The event
 * holds the share UUID, the display form of its security level, the denial reason and, when known,
 * the address that was tried. Building and recording run in one try block, so any runtime failure,
 * including a null reason, only logs a warning and returns normally to the caller.
 */
package com.dravanix.secumails.domain.delivery.application;

import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.DELIVERY_SHARE_UUID;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.DENIAL_REASON;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.RECIPIENT;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.SECURITY_LEVEL;
import static com.dravanix.util.SecurityUtil.toDisplayLevel;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.secumails.domain.delivery.model.DeliveryAccessDenialReason;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Writes the {@code DELIVERY_ACCESS_DENIED} audit event for a denied delivery-share access, together with
 * the reason of the denial.
 * <p>
 * The event is recorded even if the surrounding transaction is rolled back.
 */
@Service
@RequiredArgsConstructor
public class AuditDeliveryAccessDenied {

    private static final Logger log = LogManager.getLogger(AuditDeliveryAccessDenied.class);

    private final Audit audit;

    /**
     * @param deliveryShareUuid the UUID of the delivery share the access was denied for
     * @param securityLevel     the stored security level of the delivery share
     * @param attemptedAddress  the recipient address the caller authenticated with, or {@code null} / blank if
     *                          there was none; the recipient column is then marked unavailable
     * @param reason            the reason the access was denied
     */
    @SuppressWarnings("checkstyle:IllegalCatch")
    public void accessDenied(String deliveryShareUuid, int securityLevel, String attemptedAddress,
                             DeliveryAccessDenialReason reason) {
        try {
            // The stored level goes through toDisplayLevel first, so the audit column holds the
            // display value and not the raw stored number.
            var builder = AuditDetails.builder()
                .with(DELIVERY_SHARE_UUID, deliveryShareUuid)
                .with(SECURITY_LEVEL, String.valueOf(toDisplayLevel(securityLevel)))
                .with(DENIAL_REASON, reason.name());
            // Null, empty and whitespace-only addresses all count as missing, so RECIPIENT is
            // never recorded as a blank value.
            if (StringUtils.isBlank(attemptedAddress)) {
                builder.unavailable(RECIPIENT);
            } else {
                builder.with(RECIPIENT, attemptedAddress);
            }
            // The event is only written if every step above succeeded; a throw anywhere in the
            // block means no event at all, only the warning.
            audit.recordEvenOnRollback(SecumailsAuditEventType.DELIVERY_ACCESS_DENIED, builder.build());
        } catch (RuntimeException e) {
            // Recording is best-effort: a failure must not break the caller.
            log.warn("Audit event [{}] for delivery share [{}] was not recorded, will continue.",
                SecumailsAuditEventType.DELIVERY_ACCESS_DENIED, deliveryShareUuid, e);
        }
    }
}
