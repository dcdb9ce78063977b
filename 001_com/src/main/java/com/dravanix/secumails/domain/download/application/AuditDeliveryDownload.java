/*
 * Turns download lifecycle callbacks into audit records for deliveries. Start and finish events
 * carry the delivery share, the ticket, the download type, the encryption flag and the ticket's
 * file list. Per-file FILE_DOWNLOADED events are written when a file's last segment commits, when
 * a single file is sent, or for each empty file of the ticket. Every path first requires that
 * audit recording is enabled and that the ticket has a delivery uuid, so tickets without a
 * delivery are never audited. Per-file recording runs inside guarded, and the file-list lookup has
 * its own catch, so those failures are logged and the download goes on.
 */
package com.dravanix.secumails.domain.download.application;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.secumails.domain.audit.SecumailsAuditColumn;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.secumails.domain.download.model.DownloadType;
import com.dravanix.server.manager.transfer.DownloadRecipientResolver;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

/**
 * Audits the download of a delivery: the start of a download, every file fully transmitted and the end of a download.
 */
@Service
@RequiredArgsConstructor
@Log4j2
public class AuditDeliveryDownload {

    private final Audit audit;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final IFileNodeRepository fileNodeRepository;
    /**
     * Maps the ticket's recipient to the address written in the RECIPIENT column of per-file
     * events.
     */
    private final DownloadRecipientResolver downloadRecipientResolver;

    /**
     * Records that a download is about to start, for both a single file and a whole delivery download.
     */
    public void downloadStarted(DownloadType type, IDownloadTicket downloadTicket) {
        record(SecumailsAuditEventType.DOWNLOAD_STARTED, type, downloadTicket);
    }

    /**
     * Records that the download of the single file identified by the ticket is about to start, along with the file the
     * ticket was issued for.
     */
    public void singleFileDownloadStarted(IDownloadTicket downloadTicket, IFileNode requestedFile) {
        // The requested file's columns are added before the ticket's file list, which for
        // SINGLE_FILE goes under AUTHORIZED_FILES.
        record(
                SecumailsAuditEventType.DOWNLOAD_STARTED,
                DownloadType.SINGLE_FILE,
                downloadTicket,
                details -> details
                        .with(SecumailsAuditColumn.FILE_UUID, requestedFile.getUuid())
                        .with(SecumailsAuditColumn.FILE_NAME, requestedFile.getName())
                        .with(SecumailsAuditColumn.FILE_SIZE, String.valueOf(requestedFile.getContentLength())));
    }

    /**
     * Records that a download has finished.
     */
    public void downloadFinished(DownloadType type, IDownloadTicket downloadTicket) {
        record(SecumailsAuditEventType.DOWNLOAD_FINISHED, type, downloadTicket);
    }

    /**
     * Records that a file is fully transmitted when its last segment of a delivery commits.
     */
    public void segmentCommitted(IDownloadTicket downloadTicket, ISegment segment) {
        // Checked before guarded so the repository lookup is skipped entirely when recording is
        // off or the ticket has no delivery.
        if (!isAuditedDelivery(downloadTicket)) {
            return;
        }

        guarded(downloadTicket, () -> {
            IFileNode file = fileNodeRepository.findByUuid(segment.getDeliverableUuid());
            // Segment indexes are zero-based, so with 4 total segments only the commit of index 3
            // records the file; earlier segments and unknown files record nothing, and a file with
            // zero total segments never matches.
            if (file != null && segment.getSegmentIndex() == file.getTotalSegments() - 1) {
                recordFileDownloaded(downloadTicket, file);
            }
        });
    }

    /**
     * Records that a single file is fully transmitted.
     */
    public void fileDownloaded(IDownloadTicket downloadTicket, String fileUuid) {
        if (!isAuditedDelivery(downloadTicket)) {
            return;
        }

        guarded(downloadTicket, () -> {
            IFileNode file = fileNodeRepository.findByUuid(fileUuid);
            // An unknown file uuid records nothing instead of failing.
            if (file != null) {
                recordFileDownloaded(downloadTicket, file);
            }
        });
    }

    /**
     * Records every empty file of the download ticket.
     */
    public void emptyFilesDownloaded(IDownloadTicket downloadTicket) {
        if (!isAuditedDelivery(downloadTicket)) {
            return;
        }

        // Writes one event per file returned for the ticket; an empty result writes nothing.
        guarded(downloadTicket, () -> fileNodeRepository.findAllByDownloadTicketUuidAndEmpty(downloadTicket.getUuid())
                .forEach(file -> recordFileDownloaded(downloadTicket, file)));
    }

    private void record(SecumailsAuditEventType eventType, DownloadType type, IDownloadTicket downloadTicket) {
        record(eventType, type, downloadTicket, details -> {});
    }

    private void record(
            SecumailsAuditEventType eventType,
            DownloadType type,
            IDownloadTicket downloadTicket,
            Consumer<AuditDetails.Builder> typeSpecificDetails) {
        // record repeats the enabled check because downloadStarted and downloadFinished do not go
        // through isAuditedDelivery.
        if (!audit.isRecordingEnabled()) {
            return;
        }

        String deliveryUuid = downloadTicket.getDeliveryUuid();
        if (deliveryUuid == null) {
            return;
        }

        // The share supplies the DELIVERY_SHARE_UUID and ENCRYPTED columns; without a share no
        // event is written.
        IDeliveryShare deliveryShare = deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        if (deliveryShare == null) {
            return;
        }

        var details = AuditDetails.builder()
                .with(SecumailsAuditColumn.DELIVERY_SHARE_UUID, deliveryShare.getUuid())
                .with(SecumailsAuditColumn.DOWNLOAD_TICKET_UUID, downloadTicket.getUuid())
                .with(SecumailsAuditColumn.DOWNLOAD_TYPE, type.name())
                .with(SecumailsAuditColumn.ENCRYPTED, String.valueOf(deliveryShare.isEncrypted()));
        // Type-specific columns are applied after the common ones; the three-argument overload
        // passes a no-op and adds nothing.
        typeSpecificDetails.accept(details);

        withTicketFiles(details, eventType, type, downloadTicket);

        audit.record(eventType, details.build());
    }

    private void withTicketFiles(
            AuditDetails.Builder details,
            SecumailsAuditEventType eventType,
            DownloadType type,
            IDownloadTicket downloadTicket) {
        // Single-file downloads list the ticket's files as authorized files, and every other type
        // lists them as attachments.
        SecumailsAuditColumn column =
                type == DownloadType.SINGLE_FILE ? SecumailsAuditColumn.AUTHORIZED_FILES : SecumailsAuditColumn.ATTACHMENTS;

        try {
            var files = fileNodeRepository.findAllByUuidIn(downloadTicket.getFileUuids());
            details.withRows(
                    column,
                    files,
                    (file, row) -> row.with(SecumailsAuditColumn.FILE_UUID, file.getUuid())
                            .with(SecumailsAuditColumn.FILE_NAME, file.getName())
                            .with(SecumailsAuditColumn.FILE_SIZE, String.valueOf(file.getContentLength())));
        } catch (RuntimeException e) {
            // recording must never break the download, so an unresolvable file list is best effort and the detail
            // column is flagged as unavailable instead of being omitted silently
            log.warn(
                    "Audit event [{}] for download ticket [{}] is recorded without [{}], it could not be collected.",
                    eventType,
                    downloadTicket.getUuid(),
                    column.name(),
                    e);
            details.unavailable(column);
        }
    }

    private boolean isAuditedDelivery(IDownloadTicket downloadTicket) {
        return audit.isRecordingEnabled() && downloadTicket.getDeliveryUuid() != null;
    }

    private void recordFileDownloaded(IDownloadTicket downloadTicket, IFileNode file) {
        // Unlike record, the share column is filled from the ticket's sender instead of a delivery
        // share lookup, the delivery uuid and resolved recipient are added, and no file list is
        // attached.
        audit.record(
                SecumailsAuditEventType.FILE_DOWNLOADED,
                AuditDetails.builder()
                        .with(SecumailsAuditColumn.DELIVERY_SHARE_UUID, downloadTicket.getSender().getUuid())
                        .with(SecumailsAuditColumn.DELIVERY_UUID, downloadTicket.getDeliveryUuid())
                        .with(SecumailsAuditColumn.DOWNLOAD_TICKET_UUID, downloadTicket.getUuid())
                        .with(
                                SecumailsAuditColumn.RECIPIENT,
                                downloadRecipientResolver.resolveAddress(downloadTicket.getRecipient()))
                        .with(SecumailsAuditColumn.FILE_UUID, file.getUuid())
                        .with(SecumailsAuditColumn.FILE_NAME, file.getName())
                        .with(SecumailsAuditColumn.FILE_SIZE, String.valueOf(file.getContentLength()))
                        .build());
    }

    /**
     * Catches only RuntimeException; the log always names FILE_DOWNLOADED because every caller of
     * guarded records that event type.
     */
    private static void guarded(IDownloadTicket downloadTicket, Runnable auditing) {
        try {
            auditing.run();
        } catch (RuntimeException e) {
            // a failed recording of a finished file must never interrupt the segment commit or fail the download
            log.warn(
                    "Audit event [{}] for download ticket [{}] was not recorded, will continue.",
                    SecumailsAuditEventType.FILE_DOWNLOADED,
                    downloadTicket.getUuid(),
                    e);
        }
    }
}
