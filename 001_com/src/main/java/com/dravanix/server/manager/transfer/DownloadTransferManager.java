/*
 * Drives segment-wise downloads of delivery files through a per-ticket transfer cache that is
 * borrowed with getSegmentTransferCacheFromPool and always handed back in a finally block.
 * Resuming a ticket walks the ticket's file list and each file's segments, moving the ticket's
 * current deliverable and segment indices forward, and adds segments to the cache until the cache
 * reports that a commit is required. Committing passes the cache and the client's segment hashes
 * to the commit manager. After a commit, handleAfterCommit may mark the delivery consumed,
 * publishes a download-finished event, may notify the delivery creator and logs the result.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.TransferCacheLockedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IRecipient;
import com.dravanix.model.ISegment;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.notification.domain.notification.application.NotifyAboutDownloadCommittedService;
import com.dravanix.secumails.domain.delivery.application.MarkDeliveryConsumed;
import com.dravanix.server.event.DownloadFinishedServerEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.transfer.authorization.ITransferTicketAuthorizationVoter;
import com.dravanix.server.model.EventBaseData;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.custom.ITransferTicketRepository;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.transfer.ticket.ITransferTicketFactory;
import com.dravanix.transfer.ISegmentTransferCache;
import com.dravanix.util.Assert;
import com.dravanix.util.StringUtil;

import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Implementation of {@link IDownloadTransferManager}.
 * 
 */
@Component(
        "downloadTransferManager")
@Log4j2
public class DownloadTransferManager extends BaseTransferManager implements IDownloadTransferManager {

    private IDownloadCommitManager downloadCommitManager;

    /**
     * Resolves a ticket's recipient to the address and uuid carried by the download-finished
     * event.
     */
    private DownloadRecipientResolver downloadRecipientResolver;

    private IDeliveryRepository deliveryRepository;

    private ISegmentRepository segmentRepository;

    private IDownloadTicketRepository downloadTicketRepository;

    private IUserRepository userRepository;

    private IFileNodeRepository fileNodeRepository;

    private IDeliveryShareRepository deliveryShareRepository;

    /**
     * Used only when the delivery creator holds ROLE_SENDER and a delivery with a recipient
     * exists.
     */
    private NotifyAboutDownloadCommittedService notifyAboutDownloadCommittedService;

    /**
     * Marks a delivery consumed by the ticket's recipient after a qualifying download.
     */
    private MarkDeliveryConsumed markDeliveryConsumed;

    private FindLoggedInUser findLoggedInUser;

    /**
     * Creates a new download transfer manager.
     * 
     * @param transferTicketRepository
     *            The transfer ticket repository
     * @param serverEventPublisher
     *            The server event publisher
     * @param authVoters
     *            The transfer ticket authorization voters
     * @param transferTicketFactories
     *            The factories used to create the supported ticket types
     */
    public DownloadTransferManager(ITransferTicketRepository transferTicketRepository,
            IServerEventPublisher serverEventPublisher, List<ITransferTicketAuthorizationVoter> authVoters,
            List<ITransferTicketFactory> transferTicketFactories) {
        // The repository, publisher, voters and factories are held by the superclass; all other
        // collaborators arrive through the setters below.
        super(transferTicketRepository, serverEventPublisher, authVoters, transferTicketFactories);
    }

    @Autowired
    public void setDeliveryRepository(IDeliveryRepository deliveryRepository) {
        this.deliveryRepository = deliveryRepository;
    }

    @Autowired
    public void setDeliveryShareRepository(IDeliveryShareRepository deliveryShareRepository) {
        this.deliveryShareRepository = deliveryShareRepository;
    }

    @Autowired
    public void setDownloadCommitManager(
            @Qualifier("downloadCommitManager") IDownloadCommitManager downloadCommitManager) {
        this.downloadCommitManager = downloadCommitManager;
    }

    @Autowired
    public void setDownloadRecipientResolver(DownloadRecipientResolver downloadRecipientResolver) {
        this.downloadRecipientResolver = downloadRecipientResolver;
    }

    @Autowired
    public void setDownloadTicketRepository(IDownloadTicketRepository downloadTicketRepository) {
        this.downloadTicketRepository = downloadTicketRepository;
    }

    @Autowired
    public void setFileNodeRepository(IFileNodeRepository fileNodeRepository) {
        this.fileNodeRepository = fileNodeRepository;
    }

    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws TransferException
     *             If an error occurs.
     */
    @Override
    @Transactional
    public void commitSegmentDownload(String transferTicketUuid, Map<String, String> segmentUuidTransferHashMapping)
            throws TransferException {
        // Starts as null so that the finally block can still run when borrowing the cache throws;
        // in that case null is passed back to the pool method.
        ISegmentTransferCache cache = null;
        try {
            cache = getSegmentTransferCacheFromPool(transferTicketUuid);
            // Hash checks and the advancing of the committed indices happen in the commit manager,
            // within this method's transaction.
            downloadCommitManager.commitSegmentTransfer(cache, segmentUuidTransferHashMapping);
        } finally {
            returnSegmentTransferCacheToPool(cache);
        }
    }

    /**
     * Hook used by both walk methods to resolve a file uuid from the ticket's list.
     */
    protected IFileNode doFindFileNodeByUuid(String fileUuid) {
        return fileNodeRepository.findByUuid(fileUuid);
    }

    /**
     * Returns null once the index is past the file's last segment; walkNextSegment relies on that
     * null to move on to the next file.
     */
    protected ISegment doFindSegmentByDeliverableUuidAndSegmentIndex(String deliverableUuid, int segmentIndex) {
        return segmentRepository.findByDeliverableUuidAndSegmentIndex(deliverableUuid, segmentIndex);
    }

    @Override
    protected ITransferTicket doFindTransferTicketFromPersistenceLayer(String transferTicketUuid) {
        // Loads through the inherited transferTicketRepository rather than the download-specific
        // repository.
        return transferTicketRepository.findByUuid(transferTicketUuid);
    }

    /**
     * Only a delivery creator holding ROLE_SENDER is notified. The share found by the delivery
     * uuid is passed to the notification service together with the delivery and ticket.
     */
    protected void doSendDownloadCommittedNotification(IDelivery delivery, IDownloadTicket ticket) {
        String deliveryCreatorUuid = delivery.getCreatedBy();
        if (userRepository.hasAnyRoleByUuid(deliveryCreatorUuid, List.of("ROLE_SENDER"))) {
            log.info("Preparing download notification for delivery [{}] to user [{}]", delivery.getUuid(),
                    deliveryCreatorUuid);
            IDeliveryShare share = deliveryShareRepository.findByDeliveryUuid(delivery.getUuid());

            notifyAboutDownloadCommittedService.notifyAboutDownloadCommitted(delivery, share, ticket);
        } else {
            log.info("Skipping download notification to user [{}] for delivery [{}]", deliveryCreatorUuid,
                    delivery.getUuid());
        }
    }

    /**
     * Fill the cache with as many segments til it is full.
     * 
     * @param cache
     *            The cache to fill
     * @param ticket
     *            The {@link IDownloadTicket}
     * @throws TransferException
     *             If an error occurs
     */
    private void fillSegmentCache(ISegmentTransferCache cache, IDownloadTicket ticket) throws TransferException {
        // Stops when the cache reports that a commit is required or when walkNextSegment returns
        // null at the end of all deliverables. Each segment added has already advanced the
        // ticket's indices.
        while (!cache.isCommitRequired()) {
            ISegment segment = walkNextSegment(ticket);
            if (segment == null) {
                break;
            }
            cache.addTransferSegment(segment);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ISegment> getTransferSegments(String transferTicketUuid) throws TransferCacheLockedException {
        ISegmentTransferCache cache = null;
        try {
            // The cache is borrowed only to read its segments; the list obtained is returned after
            // the cache has gone back to the pool.
            cache = getSegmentTransferCacheFromPool(transferTicketUuid);
            return cache.getSegmentsInCache();
        } finally {
            returnSegmentTransferCacheToPool(cache);
        }
    }

    /**
     * Sends the download committed notification if the download was made by someone other than the
     * sender himself.
     */
    @Override
    @Transactional
    public void handleAfterCommit(String transferTicketUuid, ITransferTicket ticket) {
        // The ticket is looked up again by uuid; the passed ticket is used only for the final log
        // line.
        IDownloadTicket downloadTicket = downloadTicketRepository.findByUuid(transferTicketUuid);
        IDelivery delivery = null;
        // The delivery is looked up only for a ticket that has a delivery uuid. Otherwise the
        // delivery stays null, and both the consumption step and the notification step are
        // skipped.
        if (downloadTicket != null && downloadTicket.getDeliveryUuid() != null) {
            delivery = deliveryRepository.findByDownloadTicketUuid(transferTicketUuid);
        }
        // Both flags come from inherited checks and are computed even when the delivery is null.
        boolean downloaderIsSender = isLoggedinUserSender(delivery);
        boolean downloaderIsSenderAndRecipient = isSenderRecipient(delivery);
        boolean deliveryAndRecipientExist = delivery != null && delivery.getRecipient() != null;

        // Consumption is recorded when a delivery with a recipient exists and the downloader is
        // either not the sender or is the sender and also a recipient. For example, a plain
        // recipient download (sender false) marks the delivery consumed. downloadTicket is
        // non-null here because a delivery is only loaded for an existing ticket.
        if (deliveryAndRecipientExist && (!downloaderIsSender || downloaderIsSenderAndRecipient)) {
            markDeliveryConsumed.markConsumed(delivery, downloadTicket.getRecipient());
        }

        // The event is published for every found ticket, whether or not it belongs to a delivery.
        if (downloadTicket != null) {
            publishDownloadFinishedEvent(downloadTicket);
        }

        // The notification is skipped when no delivery or recipient exists, or when the downloader
        // is the sender. With a recipient download (sender false) the else branch sends it.
        if (!deliveryAndRecipientExist || downloaderIsSender) {
            log.info(
                    "Skipping committed download notification for transfer ticket [{}]. "
                            + "Downloader is sender: {}. "
                            + "Downloader is sender and recipient: {}. "
                            + "Delivery and a recipient exist: {}",
                    transferTicketUuid, downloaderIsSender, downloaderIsSenderAndRecipient, deliveryAndRecipientExist);
        } else {
            doSendDownloadCommittedNotification(delivery, downloadTicket);
        }
        // An absent logged-in user becomes null and is passed to the log identifier as is.
        IUser loggedInUser = loggedInUserRetriever.retrieveLoggedInUser().orElse(null);
        IRecipient recipient = ticket.getRecipient();
        // The byte count comes from the ticket passed by the caller, and the recipient uuid is
        // logged as N/A when that ticket has none.
        log.info("Download of transfer ticket [{}] ({} bytes) for recipient [{}] finished successfully by logged in user {}",
                transferTicketUuid,
                ticket.getBytesCommitted(),
                recipient == null ? "N/A" : recipient.getUuid(),
                StringUtil.createUserLogIdentifier(loggedInUser));
    }

    private void publishDownloadFinishedEvent(IDownloadTicket downloadTicket) {
        // The resolver supplies the recipient address and uuid placed in the event.
        DownloadRecipientResolver.ResolvedRecipient resolved = downloadRecipientResolver
                .resolve(downloadTicket.getRecipient());
        // The base data takes the logged-in user, or null, and the current servlet request
        // attributes. RequestContextHolder gives null outside a request thread, and casting that
        // null is allowed.
        DownloadFinishedServerEvent event = new DownloadFinishedServerEvent(
                EventBaseData.build(loggedInUserRetriever.retrieveLoggedInUser().orElse(null),
                        (ServletRequestAttributes) RequestContextHolder.getRequestAttributes()),
                downloadTicket.getUuid(),
                resolved.address(),
                resolved.uuid());
        serverEventPublisher.publishEvent(event);
    }

    @Override
    public void handleBeforeCommit(String transferTicketUuid) {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     * 
     * @throws TransferException
     *             If an error occurs
     */
    @Override
    @Transactional
    public void resumeTransferTicket(String transferTicketUuid) throws TransferException {
        // Rejects a null or empty uuid before any repository or pool access.
        Assert.notNullOrEmpty(transferTicketUuid, "Transfer ticket uuid must not be null or empty!");
        ISegmentTransferCache cache = null;
        try {
            // The ticket is loaded before the superclass resumes it, and fillSegmentCache later
            // advances the indices of this same instance.
            IDownloadTicket ticket = downloadTicketRepository.findByUuid(transferTicketUuid);
            super.resumeTransferTicket(transferTicketUuid);

            // The cache is borrowed only after the superclass resume succeeds; if that resume
            // throws, the finally block returns a null cache.
            cache = getSegmentTransferCacheFromPool(transferTicketUuid);
            fillSegmentCache(cache, ticket);
        } finally {
            log.debug("Returning ticket [{}] to cache", transferTicketUuid);
            returnSegmentTransferCacheToPool(cache);
        }
    }

    @Autowired
    public void setNotifyAboutDownloadCommittedService(
            NotifyAboutDownloadCommittedService notifyAboutDownloadCommittedService) {
        this.notifyAboutDownloadCommittedService = notifyAboutDownloadCommittedService;
    }

    @Autowired
    public void setSegmentRepository(ISegmentRepository segmentRepository) {
        this.segmentRepository = segmentRepository;
    }

    @Autowired
    public void setUserRepository(IUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Autowired
    public void setMarkDeliveryConsumed(MarkDeliveryConsumed markDeliveryConsumed) {
        this.markDeliveryConsumed = markDeliveryConsumed;
    }

    @Override
    protected void verifyLoggedInUser(ITransferTicket transferTicket) throws TransferException {
        // Only the ticket's recipient may use a download ticket. The check compares the recipient
        // with the logged-in user through the recipient's equals.
        IUser user = findLoggedInUser.findLoggedInUser();
        log.debug("verifying logged in user '{}' for download of ticket [{}]", StringUtil.createUserLogIdentifier(user),
                transferTicket.getUuid());
        if (!transferTicket.getRecipient().equals(user)) {
            throw new TransferException("User " + StringUtil.createUserLogIdentifier(user)
                    + " is not allowed to use download ticket [" + transferTicket.getUuid()
                    + "] since he is not the recipient!");
        }
    }

    /**
     * Walks to the next deliverable of the current download.
     * <p>
     * Please take care of the current segment index. This one is set to zero.
     * <p>
     * Make sure to set the index of the current file in the ticket correctly!
     * 
     * @param ticket
     *            The ticket
     * @return The new deliverable or null if there are no more or an error occurs
     */
    protected IFileNode walkNextDeliverable(IDownloadTicket ticket) {
        // The search starts just after the current deliverable index. Files without segments are
        // skipped with a warning. A uuid with no file node ends the walk with null, and so does
        // reaching the end of the list. For example, with three files and the current index at 0:
        // if file 1 has no segments and file 2 has some, the ticket moves to index 2 with its
        // segment index at 0. The ticket's indices change only when a file with segments is found.
        int currentDownloadDeliverableIndex = ticket.getCurrentDownloadDeliverableIndex();
        do {
            currentDownloadDeliverableIndex++;
            if (currentDownloadDeliverableIndex >= ticket.getFileUuids().size()) {
                return null;
            }
            IFileNode file = doFindFileNodeByUuid(ticket.getFileUuids().get(currentDownloadDeliverableIndex));
            if (file == null) {
                log.warn("Can not walk next deliverable, file [{}] not defined.",
                        ticket.getFileUuids().get(currentDownloadDeliverableIndex));
                return null;
            }

            if (!CollectionUtils.isEmpty(file.getSegments())) {
                ticket.setCurrentDownloadDeliverableIndex(currentDownloadDeliverableIndex);
                ticket.setCurrentDownloadDeliverableUuid(file.getUuid());
                ticket.setCurrentDownloadSegmentIndex(0);

                return file;
            }
            log.warn("No segments found for current file [{}]. Continue...", file.getUuid());
        } while (true);
    }

    /**
     * Walks to the next segment of the download.
     * <p>
     * The download is walked deliverable for deliverable and while walking the deliverables will
     * also switch to the next deliverable when the current one has no more further segments.
     * 
     * @param ticket
     *            The ticket
     * @return The new segment or null if there are no more.
     */
    protected ISegment walkNextSegment(IDownloadTicket ticket) {
        // A ticket without files yields no segment and leaves its indices untouched.
        if (ticket.getFileUuids().isEmpty()) {
            log.warn("No files in download ticket [{}]", ticket.getUuid());
            return null;
        }
        int currentDownloadSegmentIndex = ticket.getCurrentDownloadSegmentIndex();
        // The file to continue from is taken from the ticket's current deliverable index, so that
        // index must point into the file list.
        String currentFileUuid = ticket.getFileUuids().get(ticket.getCurrentDownloadDeliverableIndex());

        IFileNode currentFile = doFindFileNodeByUuid(currentFileUuid);
        if (currentFile == null) {
            log.warn("File not found for UUID [{}]", currentFileUuid);
            return null;
        }

        ISegment segment = null;
        // The loop tries the next segment index of the current file. When that index is missing it
        // moves to the next file and restarts at -1, so the next lookup is at 0. For example, with
        // file A holding segments 0 to 2 and the current index at 2: lookup 3 gives null, the walk
        // moves to file B, lookup 0 succeeds, and the ticket's segment index becomes 0. Only a
        // found segment updates the ticket's segment index.
        do {
            currentDownloadSegmentIndex++;
            segment = doFindSegmentByDeliverableUuidAndSegmentIndex(currentFile.getUuid(), currentDownloadSegmentIndex);
            if (segment == null) {
                // there are no more segments for this file
                currentFile = walkNextDeliverable(ticket);
                // if there is another one, set the current segment index to -1 so that the next
                // lookup starts at 0
                currentDownloadSegmentIndex = -1;
            } else {
                // there is a new segment, so update the ticket and break while
                ticket.setCurrentDownloadSegmentIndex(currentDownloadSegmentIndex);
                break;
            }
        } while (currentFile != null);

        // A null file means walkNextDeliverable ran past the last file, so the segment is also
        // null here.
        if (currentFile == null) {
            log.debug("Cannot walk next segment, end of all deliverables.");
            return null;
        }
        return segment;
    }
}
