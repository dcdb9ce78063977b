/*
 * Drives the server side of finishing an upload by borrowing the ticket's segment transfer cache
 * from the pool, handing it to the commit manager and returning it in a finally block. In the
 * before-commit hook it commits the cached segments and reloads the ticket. For tickets in state 8
 * or above with no authorized content length, it then sets the empty file nodes to state 3. The
 * after-commit hook publishes an upload-finished event. It also sums the bytes still held in the
 * cache for one deliverable and restricts non-submit tickets to their sender; the commit manager,
 * node repository and event publisher arrive through setter injection after construction.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.TransferCacheLockedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.Event;
import com.dravanix.model.ISegment;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.event.UploadServerEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.transfer.authorization.ITransferTicketAuthorizationVoter;
import com.dravanix.server.model.EventBaseData;
import com.dravanix.server.persistence.custom.ITransferTicketRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.transfer.ticket.ITransferTicketFactory;
import com.dravanix.transfer.ISegmentTransferCache;
import com.dravanix.util.Assert;
import com.dravanix.util.StringUtil;

import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@Log4j2
public class UploadTransferManager extends BaseTransferManager implements IUploadTransferManager {

    /**
     * Filled by the setter below, not by the constructor, so it stays null until Spring calls that
     * setter.
     */
    private IUploadCommitManager uploadCommitManager;
    private IFileNodeRepository fileNodeRepository;
    /**
     * Held apart from the publisher passed to the base constructor; this one is the bean qualified
     * serverEventPublisher and is what handleAfterCommit uses.
     */
    private IServerEventPublisher serverEventPublisher;

    public UploadTransferManager(ITransferTicketRepository transferTicketRepository, IServerEventPublisher serverEventPublisher,
            List<ITransferTicketAuthorizationVoter> authVoters, List<ITransferTicketFactory> transferTicketFactories) {
        super(transferTicketRepository, serverEventPublisher, authVoters, transferTicketFactories);
    }

    @Autowired
    public void setFileNodeRepository(IFileNodeRepository fileNodeRepository) {
        this.fileNodeRepository = fileNodeRepository;
    }

    /**
     * A TransferException from a failed segment leaves the database changes already made in this
     * transaction in place.
     */
    @Override
    @Transactional(noRollbackFor = TransferException.class)
    public void commitSegmentUpload(String uploadTicketUuid) throws TransferException {
        ISegmentTransferCache segmentTransferCache = null;
        try {
            segmentTransferCache = getSegmentTransferCacheFromPool(uploadTicketUuid);
            log.debug("Committing segment upload for ticket [{}]", uploadTicketUuid);

            commitSegmentUpload(segmentTransferCache);
        } finally {
            // Runs even when borrowing or committing throws, so a borrowed cache always goes back;
            // if borrowing itself threw, the variable is still null here.
            returnSegmentTransferCacheToPool(segmentTransferCache);
            log.debug("Committing segment upload finished for ticket [{}]", uploadTicketUuid);
        }
    }

    /**
     * The private overload only delegates; the public one owns borrowing and returning the cache.
     */
    private void commitSegmentUpload(ISegmentTransferCache segmentTransferPool) throws TransferException {
        log.debug("Committing segment transfer to cache");
        uploadCommitManager.commitSegmentTransfer(segmentTransferPool);
    }

    @Override
    protected ITransferTicket doFindTransferTicketFromPersistenceLayer(String transferTicketUuid) {
        return transferTicketRepository.findByUuid(transferTicketUuid);
    }

    @Override
    public long getBytesInTransferForDeliverable(String ticketUuid, String deliverableUuid) throws TransferCacheLockedException {
        // Only the ticket uuid is checked; a null deliverable uuid passes and then matches no
        // segment in the filter below.
        Assert.notNullOrEmpty(ticketUuid, "Transfer ticket uuid must not be null or empty!");

        ISegmentTransferCache segmentTransferPool = null;
        try {
            log.info("Borrowing ticket [{}] of deliverable [{}] from cache to calculate bytes ins transfer", ticketUuid, deliverableUuid);
            segmentTransferPool = getSegmentTransferCacheFromPool(ticketUuid);

            // A ticket with no cache yet counts as zero bytes in transfer.
            if (segmentTransferPool == null) {
                log.info("Cache was no defined yet, setting bytes to zero.");
                return 0;
            }

            var possibleBytesInTransfer = segmentTransferPool.getSegmentsInCache();
            if (possibleBytesInTransfer == null) {
                log.info("Found no segments for ticket [{}]", ticketUuid);
                return 0;
            }
            // Example: cached segments of 100 and 250 bytes for this deliverable plus one of 400
            // bytes for another deliverable give 350.
            long bytes = possibleBytesInTransfer.stream()
                    .filter(segment -> segment.getDeliverableUuid().equals(deliverableUuid))
                    .mapToLong(ISegment::getContentLength)
                    .sum();
            log.debug("Found {} bytes in transfer for ticket [{}] of deliverable [{}]", bytes, ticketUuid, deliverableUuid);
            return bytes;
        } finally {
            returnSegmentTransferCacheToPool(segmentTransferPool); // do just return since no changes are gonna happen
        }
    }

    @Override
    protected void handleAfterCommit(String transferTicketUuid, ITransferTicket transferTicket) {
        // Only upload tickets produce an event; other ticket kinds leave the hook without action.
        if (transferTicket instanceof IUploadTicket uploadTicket) {
            var user = loggedInUserRetriever.retrieveLoggedInUser().orElse(null);
            // Without a logged-in user the message says N/A, and a null user is passed into the
            // event base data.
            var userIdentifier = user != null ? user.getAddress() : "N/A";
            UploadServerEvent uploadServerEvent = new UploadServerEvent(
                    "User '" + userIdentifier + "' has finished upload with ticket uuid [" + uploadTicket.getUuid() + "]. Committed bytes: "
                            + uploadTicket.getBytesCommitted(), Event.UPLOADFINISHED,
                    EventBaseData.build(user, (ServletRequestAttributes) RequestContextHolder.getRequestAttributes()), uploadTicket);
            serverEventPublisher.publishEvent(uploadServerEvent);
        }
    }

    /**
     * Committing segment upload for transfer ticket and, if the ticket reached state 8 or higher without authorized content length,
     * set its file nodes without content to state 3.
     */
    @Override
    protected void handleBeforeCommit(String transferTicketUuid) throws TransferException {
        // If committing throws, the state check and the node update below are skipped.
        commitSegmentUpload(transferTicketUuid);

        ITransferTicket transferTicket = doFindTransferTicketFromPersistenceLayer(transferTicketUuid);
        if (transferTicket.getState() >= 8 && transferTicket.getAuthorizedContentLength() == 0) {
            var uuids = transferTicket.getFileUuids();
            var fileNodesToSetReady = fileNodeRepository.findAllByUuidIn(uuids);
            // Only nodes whose content length is 0 change state; nodes that received content keep
            // their state.
            fileNodesToSetReady.stream().filter(fileNode -> fileNode.getContentLength() == 0)
                    .forEach(fileNode -> fileNode.setState(3));
        }
    }

    @Override
    @Autowired
    public void setServerEventPublisher(@Qualifier("serverEventPublisher") IServerEventPublisher serverEventPublisher) {
        this.serverEventPublisher = serverEventPublisher;
    }

    @Autowired
    public void setUploadCommitManager(@Qualifier("uploadCommitManager") IUploadCommitManager uploadCommitManager) {
        this.uploadCommitManager = uploadCommitManager;
    }

    @Override
    protected void verifyLoggedInUser(ITransferTicket transferTicket) throws TransferException {
        // only check logged in user if ticket is not a submit ticket
        if (!(transferTicket instanceof ISubmitTicket)) {
            var loggedInUser = loggedInUserRetriever.retrieveLoggedInUser().orElse(null);
            log.debug("verifying logged in user {} for upload of ticket [{}]", StringUtil.createUserLogIdentifier(loggedInUser),
                    transferTicket.getUuid());
            // An absent user reaches equals as null, so the comparison fails and the ticket is
            // refused.
            if (!transferTicket.getSender().equals(loggedInUser)) {
                throw new TransferException("User " + StringUtil.createUserLogIdentifier(loggedInUser) + " is not allowed to use upload ticket ["
                        + transferTicket.getUuid() + "] since he is not the sender!");
            }
        }
    }

}
