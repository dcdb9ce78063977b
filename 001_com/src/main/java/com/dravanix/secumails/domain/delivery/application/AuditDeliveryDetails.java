/*
 * Builds AuditDetails for delivery-share audit events, either with every recipient of the share
 * (forShare) or with the single recipient of one delivery (forRecipientDelivery). Each column
 * comes from its own collector lambda run through collect, so a failing query or a null value
 * costs only that column, which is then marked unavailable. The security-level and attachment
 * collectors are also called directly by AuditDeliverySent. Both public methods return the unbuilt
 * builder, so the caller can still add columns and decides when and how to record the event.
 */
package com.dravanix.secumails.domain.delivery.application;

import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.ATTACHMENTS;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.DELIVERY_SHARE_UUID;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.DELIVERY_UUID;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.FILE_NAME;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.FILE_SIZE;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.FILE_UUID;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.RECIPIENT;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.RECIPIENTS;
import static com.dravanix.secumails.domain.audit.SecumailsAuditColumn.SECURITY_LEVEL;
import static com.dravanix.util.SecurityUtil.toDisplayLevel;
import static java.util.Objects.requireNonNull;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.model.IDelivery;
import com.dravanix.model.ITransferEndpoint;
import com.dravanix.secumails.domain.audit.SecumailsAuditColumn;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Assembles the audit details of a delivery share - security level, recipients and attached files.
 * <p>
 * Every column is collected in isolation: if collecting it fails, a warning is logged, the column is
 * marked unavailable and the event is still recorded with the remaining details.
 */
@Service
@RequiredArgsConstructor
public class AuditDeliveryDetails {

    private static final Logger log = LogManager.getLogger(AuditDeliveryDetails.class);

    private final Audit audit;
    /**
     * Source of the attachment rows; queried once per collected event.
     */
    private final IFileNodeRepository fileNodeRepository;
    /**
     * Source of the share's recipients for forShare.
     */
    private final IDeliveryRepository deliveryRepository;

    /**
     * Collects the details of a share including all of its recipients.
     *
     * @return empty if audit recording is disabled
     */
    public Optional<AuditDetails.Builder> forShare(SecumailsAuditEventType eventType, IDeliveryShare share) {
        // Checked before any query, so a disabled audit costs no repository calls and the caller
        // gets an empty Optional to skip recording.
        if (!audit.isRecordingEnabled()) {
            return Optional.empty();
        }

        var details = AuditDetails.builder().with(DELIVERY_SHARE_UUID, share.getUuid());
        // The three collectors are independent: a failure in one still lets the next run, so the
        // builder always comes back holding the share UUID plus whatever could be collected.
        securityLevel(eventType, share, details);
        recipients(eventType, share, details);
        attachments(eventType, share, details);
        return Optional.of(details);
    }

    /**
     * Collects the details of a share for the single recipient of {@code delivery}.
     *
     * @return empty if audit recording is disabled
     */
    public Optional<AuditDetails.Builder> forRecipientDelivery(SecumailsAuditEventType eventType, IDeliveryShare share, IDelivery delivery) {
        if (!audit.isRecordingEnabled()) {
            return Optional.empty();
        }

        // The share and delivery UUIDs are added outside collect, so an exception while reading
        // them propagates to the caller instead of marking a column unavailable.
        var details = AuditDetails.builder()
            .with(DELIVERY_SHARE_UUID, share.getUuid())
            // Added directly, the delivery is already loaded
            .with(DELIVERY_UUID, delivery.getUuid());
        securityLevel(eventType, share, details);
        // requireNonNull turns a null address into an exception inside the collector, so RECIPIENT
        // is marked unavailable instead of being recorded as null; a null recipient endpoint fails
        // the same way.
        collect(eventType, share, details, RECIPIENT, () -> details.with(RECIPIENT, requireNonNull(delivery.getRecipient().getAddress(), "recipient address")));
        attachments(eventType, share, details);
        return Optional.of(details);
    }

    // Package-private, also used by AuditDeliverySent.

    void securityLevel(SecumailsAuditEventType eventType, IDeliveryShare share, AuditDetails.Builder details) {
        // Records the display level from toDisplayLevel, the same conversion the access-denied
        // event uses, so the two kinds of event show comparable values.
        collect(eventType, share, details, SECURITY_LEVEL, () -> details.with(SECURITY_LEVEL, String.valueOf(toDisplayLevel(share.getSecurityLevel()))));
    }

    void attachments(SecumailsAuditEventType eventType, IDeliveryShare share, AuditDetails.Builder details) {
        // Writes one row per file node found for the share UUID, each with its UUID, name and
        // content length as a decimal string; no files gives an empty row set.
        collect(eventType, share, details, ATTACHMENTS, () -> details.withRows(ATTACHMENTS,
            fileNodeRepository.findAllByDeliveryShareOrSubmitShareOrSecuFormShareUuid(share.getUuid()),
            (file, d) -> d
                .with(FILE_UUID, file.getUuid())
                .with(FILE_NAME, file.getName())
                .with(FILE_SIZE, String.valueOf(file.getContentLength()))));
    }

    private void recipients(SecumailsAuditEventType eventType, IDeliveryShare share, AuditDetails.Builder details) {
        // Endpoints and addresses that are null are skipped, then duplicates are removed and the
        // rest sorted, so the recorded list does not depend on query order; for example b@x, null,
        // a@x, b@x becomes [a@x, b@x].
        collect(eventType, share, details, RECIPIENTS, () -> details.with(RECIPIENTS,
            deliveryRepository.findAllByDeliveryShare(share.getUuid()).stream()
                .map(IDelivery::getRecipient)
                .filter(Objects::nonNull)
                .map(ITransferEndpoint::getAddress)
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .toList()));
    }

    @SuppressWarnings("checkstyle:IllegalCatch")
    private static void collect(SecumailsAuditEventType eventType, IDeliveryShare share,
                                AuditDetails.Builder details, SecumailsAuditColumn column,
                                Runnable collector) {
        try {
            // Only RuntimeException is caught; a checked exception cannot come out of a Runnable,
            // and an Error propagates to the caller.
            collector.run();
        } catch (RuntimeException e) {
            log.warn("Audit event [{}] for delivery share [{}] is recorded without [{}], it could not "
                + "be collected.", eventType, share.getUuid(), column.name(), e);
            details.unavailable(column);
        }
    }
}
