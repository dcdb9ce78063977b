/*
 * Records the DELIVERY_SENT and RECIPIENTS_ADDED audit events, which differ only in their event
 * type. The caller supplies the recipient addresses, while security level and attachments are
 * collected through AuditDeliveryDetails, each failing on its own. The expiration date is added
 * only for shares with a positive expiration period.
 */
package com.dravanix.secumails.domain.delivery.application;

import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.DELIVERY_SHARE_UUID;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.EXPIRES;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.RECIPIENTS;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.server.model.IDeliveryShare;

import java.util.Collection;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Writes the {@code DELIVERY_SENT} and {@code RECIPIENTS_ADDED} audit events of a delivery share, with its
 * security level, the given recipients, the attached files and, if the share expires, its expiration date.
 */
@Service
@RequiredArgsConstructor
public class AuditDeliverySent {

    private final Audit audit;
    private final AuditDeliveryDetails auditDeliveryDetails;

    public void deliverySent(IDeliveryShare deliveryShare, Collection<String> recipientAddresses) {
        record(SecumailsAuditEventType.DELIVERY_SENT, deliveryShare, recipientAddresses);
    }

    public void recipientsAdded(IDeliveryShare deliveryShare, Collection<String> recipientAddresses) {
        record(SecumailsAuditEventType.RECIPIENTS_ADDED, deliveryShare, recipientAddresses);
    }

    private void record(SecumailsAuditEventType eventType, IDeliveryShare deliveryShare, Collection<String> recipientAddresses) {
        // Returning before the builder is created means no security-level or attachment queries
        // run when auditing is off.
        if (!audit.isRecordingEnabled()) {
            // No collection queries at all
            return;
        }

        var details = AuditDetails.builder().with(DELIVERY_SHARE_UUID, deliveryShare.getUuid());
        // Security level and attachments are collected in isolation; the recipients are given by the caller.
        auditDeliveryDetails.securityLevel(eventType, deliveryShare, details);
        // Unlike the recipients that AuditDeliveryDetails collects, these are only sorted, not
        // deduplicated or filtered for null, and they are added outside the isolating collect, so
        // an exception here reaches the caller.
        details.with(RECIPIENTS, recipientAddresses.stream().sorted().toList());
        auditDeliveryDetails.attachments(eventType, deliveryShare, details);

        // A period of zero or less means the share does not expire, and the EXPIRES column is then
        // left out entirely rather than marked unavailable.
        if (deliveryShare.getExpirationPeriod() > 0) {
            details.withTimestamp(EXPIRES, deliveryShare.getExpirationDate());
        }

        // Recorded with record, not recordEvenOnRollback as the access-denied event is.
        audit.record(eventType, details.build());
    }
}
