/*
 * REST download of a file, one segment per request: the counterpart of RestUploadTransferManager.
 * Each request goes through the download ticket of the logged-in recipient's delivery of the file,
 * which the download manager finds or, through its access gates (password, e-mail matching,
 * disclaimer, review), creates; a new ticket carries the client's browser name as calling agent,
 * so that committing the mail's download later finds it, and is authorized by the download
 * transfer manager. The segment's bytes are streamed from storage into the response and then
 * committed into the ticket, which completes the download once every byte is committed.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.DownloadException;
import com.dravanix.exception.transfer.ReviewNotYetFinishedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.server.manager.download.IDownloadManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.model.Segment;
import com.dravanix.server.model.transfer.DownloadTicket;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

@Log4j2
@Component("restDownloadTransferManager")
@RequiredArgsConstructor
public class RestDownloadTransferManager {

    private static final int STATE_AUTHORIZED = 8;
    private static final int STATE_COMMITTED = 30;

    private final IDownloadManager downloadManager;
    private final IDownloadTransferManager downloadTransferManager;
    private final IStorageManager storageManager;
    private final IFileNodeRepository fileNodeRepository;
    private final ISegmentRepository segmentRepository;
    private final IDeliveryRepository deliveryRepository;
    private final FindLoggedInUser findLoggedInUser;
    private final TransactionTemplate transactionTemplate;

    /**
     * Streams the segment with this index of the file into the response and commits it into the
     * logged-in recipient's download ticket.
     *
     * @throws TransferException when the file, the segment or the recipient's delivery of the
     *         file does not exist, or the download ticket cannot be had
     * @throws ReviewNotYetFinishedException when the file's share is not (successfully) reviewed
     */
    public void sendSegment(String fileUuid, int segmentIndex, HttpServletRequest request, HttpServletResponse response)
            throws IOException, TransferException, ReviewNotYetFinishedException {
        IFileNode file = fileNodeRepository.findByUuid(fileUuid);
        if (file == null) {
            throw new TransferException("File [" + fileUuid + "] does not exist");
        }
        Segment segment = segmentRepository.findByDeliverableUuidAndSegmentIndex(fileUuid, segmentIndex);
        if (segment == null) {
            throw new TransferException("Segment [" + segmentIndex + "] of file [" + fileUuid + "] does not exist");
        }
        IDownloadTicket ticket = openDownloadTicket(file, request);

        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setContentLengthLong(segment.getTransferLength());
        response.setHeader("Cache-Control", "no-store");
        storageManager.readRange(segment.getStorageSlotUuid(), segment.getStorageSlotOffsetInByte(), segment.getTransferLength(),
                response.getOutputStream());
        response.flushBuffer();

        downloadManager.commitFileSegment(fileUuid, segment);
        log.debug("Sent segment [{}] of file [{}] with download ticket [{}]", segmentIndex, fileUuid, ticket.getUuid());

        // A ticket completed by this segment is not resumed again, so its segment cache goes.
        IDownloadTicket committed = downloadManager.findDownloadTicket(ticket.getUuid());
        if (committed != null && committed.getState() >= STATE_COMMITTED) {
            downloadTransferManager.removeSegmentCacheFromPool(ticket.getUuid());
        }
    }

    /**
     * The uuid of the logged-in user's delivery of the share that holds the file.
     */
    private String findDeliveryUuid(IFileNode file) throws TransferException {
        IUser user = findLoggedInUser.findLoggedInUser();
        if (user == null) {
            throw new TransferException("No logged-in user to download file [" + file.getUuid() + "]");
        }
        return deliveryRepository.findAllByFileNodeDelivery(file).stream()
                .filter(delivery -> delivery.getRecipient() != null && user.getUuid().equals(delivery.getRecipient().getUuid()))
                .map(IDelivery::getUuid)
                .findFirst()
                .orElseThrow(() -> new TransferException("User [" + user.getUuid() + "] has no delivery of file [" + file.getUuid() + "]"));
    }

    /**
     * Finds the logged-in recipient's delivery of the file and its open download ticket or creates
     * one, and authorizes a new one, in one transaction (which also reads the deliveries'
     * recipients): the download manager locks the delivery while it looks, so parallel segment
     * requests share a single ticket, and a refused ticket is not kept.
     */
    private IDownloadTicket openDownloadTicket(IFileNode file, HttpServletRequest request)
            throws TransferException, ReviewNotYetFinishedException {
        try {
            return transactionTemplate.execute(status -> {
                try {
                    String deliveryUuid = findDeliveryUuid(file);
                    IDownloadTicket ticket = downloadManager.findDownloadTicketByDelivery(deliveryUuid, request.getRemoteAddr(),
                            request.getSession(false));
                    if (ticket.getState() < STATE_AUTHORIZED) {
                        ((DownloadTicket) ticket).setCallingAgent(WebuiTools.getBrowserName(request));
                        downloadTransferManager.resumeTransferTicket(ticket.getUuid());
                        log.info("Opened download ticket [{}] for delivery [{}]", ticket.getUuid(), deliveryUuid);
                    }
                    return ticket;
                } catch (DownloadException | TransferException | ReviewNotYetFinishedException e) {
                    throw new TicketNotOpened(e);
                }
            });
        } catch (TicketNotOpened e) {
            switch (e.getCause()) {
                case TransferException transferException -> throw transferException;
                case ReviewNotYetFinishedException reviewException -> throw reviewException;
                default -> throw new TransferException("Could not open a download ticket for file [" + file.getUuid() + "]", e.getCause());
            }
        }
    }

    /**
     * Carries a checked failure out of the transaction callback, which rolls the transaction back.
     */
    private static final class TicketNotOpened extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private TicketNotOpened(Exception cause) {
            super(cause);
        }
    }
}
