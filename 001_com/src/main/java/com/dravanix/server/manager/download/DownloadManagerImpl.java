/*
 * Creates, looks up, commits and deletes download tickets for files of reviewed shares and
 * deliveries. Creating a ticket for a delivery first passes the delivery's password, e-mail and
 * disclaimer gates, then adds only fully transferred files of the delivery share, saves the ticket
 * and may publish download-started events. Later calls find the logged-in user's open ticket for a
 * file and commit segments into it. When a ticket reaches its final state, a finished event and
 * audit entries go out, and once the recipient has downloaded every file of the delivery share,
 * the delivery is marked consumed and a notification is sent. Configuration flags decide whether
 * download-started server events and disclaimer checks apply, and every collaborator arrives
 * through the setters at the end.
 */
package com.dravanix.server.manager.download;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.exception.DisclaimerNotAcceptedException;
import com.dravanix.exception.DownloadException;
import com.dravanix.exception.transfer.CannotDownloadFileNodeException;
import com.dravanix.exception.transfer.ReviewNotYetFinishedException;
import com.dravanix.exception.transfer.TransferCacheLockedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IFolder;
import com.dravanix.model.INode;
import com.dravanix.model.ISegment;
import com.dravanix.model.ISender;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMember;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.notification.domain.notification.application.NotifyAboutDownloadCommittedService;
import com.dravanix.secumails.domain.delivery.application.AccessBlockedByPasswordService;
import com.dravanix.secumails.domain.delivery.application.MarkDeliveryConsumed;
import com.dravanix.secumails.domain.delivery.application.ReviewShareResult;
import com.dravanix.secumails.domain.delivery.model.DeliveryEmailMatchingService;
import com.dravanix.secumails.domain.download.application.AuditDeliveryDownload;
import com.dravanix.secumails.domain.download.model.DeliveryDownloadStartedServerEvent;
import com.dravanix.secumails.domain.download.model.DownloadType;
import com.dravanix.secumails.domain.protocol.infrastructure.PublishDownloadStartedPeerEvent;
import com.dravanix.server.event.DownloadFinishedServerEvent;
import com.dravanix.server.manager.delivery.FindDeliveryShareByDelivery;
import com.dravanix.server.manager.delivery.IDeliveryNoCycleManager;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.share.FindChildren;
import com.dravanix.server.manager.transfer.DownloadRecipientResolver;
import com.dravanix.server.manager.transfer.IDownloadTransferManager;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.EventBaseData;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.transfer.DownloadTicket;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.util.Assert;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component("downloadManager")
@Log4j2
public class DownloadManagerImpl implements IDownloadManager {

    private IDownloadTransferManager downloadTransferManager;
    private FindChildren findChildren;
    private IDeliveryNoCycleManager deliveryNoCycleManager;
    private FindDeliveryShareByDelivery findDeliveryShareByDelivery;
    private FindLoggedInUser findLoggedInUser;
    private IConfigManager configManager;
    /**
     * Source of every ticket lookup here, including the uncommitted-ticket queries that decide
     * whether a ticket is reused or a new one is created.
     */
    private IDownloadTicketRepository downloadTicketRepository;
    private IDeliveryRepository deliveryRepository;
    private IDeliveryShareRepository deliveryShareRepository;
    private IShareRepository shareRepository;
    private IServerEventPublisher serverEventPublisher;
    private NotifyAboutDownloadCommittedService notifyAboutDownloadCommittedService;
    private LoadConfigService loadConfigService;
    private AccessBlockedByPasswordService accessBlockedByPasswordService;
    private DeliveryEmailMatchingService deliveryEmailMatchingService;
    private MarkDeliveryConsumed markDeliveryConsumed;
    private AuditDeliveryDownload auditDeliveryDownload;
    private DownloadRecipientResolver downloadRecipientResolver;
    private PublishDownloadStartedPeerEvent publishDownloadStartedPeerEvent;

    /**
     * Adds every file node in the set to the ticket and counts them for the log. A null set only
     * logs and returns, a folder is skipped with a warning, and other node types are passed over
     * silently. A single file not in state 3 aborts the whole call with
     * CannotDownloadFileNodeException.
     */
    private void addNodesToDownloadTicket(Set<INode> nodes, IDownloadTicket downloadTicket) throws TransferException {
        if (nodes == null) {
            log.info("Ticket [{}]: No nodes found to add to ticket", downloadTicket.getUuid());
            return;
        }

        int addedFileCount = 0;
        for (INode node : nodes) {
            if (node instanceof IFileNode fileNode) {
                // state 3: file completely transferred
                if (fileNode.getState() != 3) {
                    throw new CannotDownloadFileNodeException("Cannot add file to download ticket since it is deleted or not completely transferred yet. Current state is: " + fileNode.getState());
                }
                downloadTicket.addFile(fileNode);
                addedFileCount++;
                // A node matched as a file needs no folder check, so the loop moves on.
                continue;
            }
            if (node instanceof IFolder folder) {
                log.warn("Ticket [{}]: Folder [{}] ignored (ticket creation for folders is no longer supported)", downloadTicket.getUuid(), folder.getUuid());
            }
        }
        // The logged count covers only files actually added, so it can be lower than nodes.size()
        // when folders were skipped.
        log.info("Ticket [{}]: Added {} file(s) to ticket. plannedContentLength={} bytes",
                downloadTicket.getUuid(), addedFileCount, downloadTicket.getPlannedContentLength());
    }

    /**
     * Acts only for tickets whose sender is a delivery share. It loads that share and the
     * recipient's delivery, and if the delivery is below state 20 and the recipient has downloaded
     * every file of the share, it marks the delivery consumed, saves it and sends the committed
     * notification. The recipient must be an IUser here, or the cast throws ClassCastException.
     */
    private void changeStateToDeliveredAndSendDownloadCommittedNotification(IDownloadTicket downloadTicket) {
        ISender sender = downloadTicket.getSender();
        // Matches on the exact class name, so only senders whose type reports DeliveryShare's
        // fully qualified name take this path.
        if (sender.getType().getName().equals(DeliveryShare.class.getName())) {
            IDeliveryShare share = deliveryShareRepository.findByUuid(sender.getUuid());
            IUser recipient = (IUser) downloadTicket.getRecipient();
            IDelivery delivery = deliveryRepository.findByDeliveryShareUuidAndRecipient(share.getUuid(), recipient);
            // state 20: delivery consumed
            if (delivery != null && delivery.getState() < 20) {

                // Checked per recipient and share, so for a share with several files only the
                // ticket that completes the last file triggers consumption; earlier tickets leave
                // the delivery unchanged.
                if (shareRepository.hasDownloadedAllFilesByRecipientUuidAndShareId(recipient.getUuid(), share.getId())) {
                    markDeliveryConsumed.markConsumed(delivery, recipient);
                    // Saved right after marking so that the consumed state is persisted before the
                    // notification goes out.
                    deliveryRepository.save((Delivery) delivery);

                    log.info("All files for delivery [{}] are downloaded by user [{}] -> sending confirmation e-mail", delivery.getUuid(), recipient.getUuid());
                    notifyAboutDownloadCommittedService.notifyAboutDownloadCommitted(delivery, share, downloadTicket);
                }
            }
        }
    }

    /**
     * Shared finish step for both commit paths: commitFileSegment passes SINGLE_FILE and
     * finalizeDownloadTicket passes E2EE. It publishes the finished event, then audits empty
     * files, then audits the finish itself.
     */
    private void downloadFinished(IDownloadTicket downloadTicket, DownloadType type) {
        publishDownloadFinishedEvent(downloadTicket);
        auditDeliveryDownload.emptyFilesDownloaded(downloadTicket);
        auditDeliveryDownload.downloadFinished(type, downloadTicket);
    }

    private void publishDownloadFinishedEvent(IDownloadTicket downloadTicket) {
        // Resolves the recipient into the address and uuid that the finished event carries.
        DownloadRecipientResolver.ResolvedRecipient recipient = downloadRecipientResolver.resolve(downloadTicket.getRecipient());
        // RequestContextHolder.getRequestAttributes returns null when no request is bound to the
        // thread, and that null is passed on to EventBaseData.build unchanged.
        DownloadFinishedServerEvent event = new DownloadFinishedServerEvent(EventBaseData.build(findLoggedInUser.findLoggedInUser(), (ServletRequestAttributes) RequestContextHolder.getRequestAttributes()),
                downloadTicket.getUuid(), recipient.address(), recipient.uuid());
        serverEventPublisher.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    @Override
    public void commitFileSegment(String fileUuid, ISegment segment) throws TransferException {
        // Throws TransferException unless the logged-in user holds a non-committed ticket for this
        // file in state 8 or higher.
        IDownloadTicket ticket = findDownloadTicketForLoggedInUser(fileUuid);
        ticket.commitTransferSegment(segment);
        // Every segment is audited, not only the one that completes the ticket.
        auditDeliveryDownload.segmentCommitted(ticket, segment);
        // Only the commit that leaves the ticket in state 20 moves it to state 30, which the log
        // names COMMITTED, and runs the finish steps. After that the state is 30, so a later
        // commit on the same ticket cannot repeat them.
        if (ticket.getState() == 20) {
            ticket.setState(30);
            log.info("Setting download ticket '{}' to state COMMITTED", ticket.getUuid());
            downloadFinished(ticket, DownloadType.SINGLE_FILE);
            changeStateToDeliveredAndSendDownloadCommittedNotification(ticket);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    @Override
    public void verifyFileSegmentDownload(String fileUuid) throws TransferException {
        // The result is discarded: the method returns normally when an authorized ticket exists
        // and throws TransferException otherwise.
        findDownloadTicketForLoggedInUser(fileUuid);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    @Override
    public boolean hasAuthorizedDownloadTicket(String fileUuid) {
        // Runs the same lookup as verifyFileSegmentDownload but turns a missing ticket into false
        // instead of an exception.
        return findAuthorizedDownloadTicketForLoggedInUser(fileUuid).isPresent();
    }

    /**
     * Adds the file uuid to the exception message so a failed lookup can be traced to its file.
     */
    private IDownloadTicket findDownloadTicketForLoggedInUser(String fileUuid) throws TransferException {
        return findAuthorizedDownloadTicketForLoggedInUser(fileUuid)
                .orElseThrow(() -> new TransferException("Can not find authorized download ticket for file [" + fileUuid + "]."));
    }

    /**
     * Returns empty without querying when no user is logged in. Otherwise it keeps non-committed
     * tickets for this file and user in state 8 or higher and takes the first in repository order;
     * tickets below state 8 never authorize a download.
     */
    private Optional<IDownloadTicket> findAuthorizedDownloadTicketForLoggedInUser(String fileUuid) {
        IUser loggedInUser = AuthenticationHelper.getLoggedInUser();
        if (loggedInUser == null) {
            return Optional.empty();
        }
        return downloadTicketRepository.findByFileNodeUuidAndRecipientUuidAndNotCommitted(fileUuid, loggedInUser.getUuid())
                .stream()
                .filter(ticket -> ticket.getState() >= 8)
                .findFirst();
    }

    @Transactional
    public IDownloadTicket createDownloadTicket(Set<INode> nodes, String clientIdentifier) throws TransferException, ReviewNotYetFinishedException {
        // The transfer ticket is created first and then reloaded through the repository. The cast
        // requires that the repository returns a DownloadTicket for that uuid.
        String transferTicketUuid = downloadTransferManager.createTransferTicket(IDownloadTicket.class);
        DownloadTicket ticket = (DownloadTicket) downloadTicketRepository.findByUuid(transferTicketUuid);

        // An empty set fails here. A null set throws NullPointerException on size() before the
        // assertion can run.
        Assert.notZeroOrNegative(nodes.size(), "Cannot create a download ticket for an empty list of nodes.");

        // Only the first node yielded by the set's iterator decides the share; the share ids of
        // the other nodes are not compared.
        Long shareId = nodes.iterator().next().getShareId();

        //SET SHARE OR SHAREINFO AS SENDER AND ADD ALL FILES TO TICKET
        IShare share = shareRepository.findByShareId(shareId);
        // The share becomes the ticket's sender, which
        // changeStateToDeliveredAndSendDownloadCommittedNotification later inspects to decide
        // whether a delivery is involved.
        ticket.setSender(share);
        // state 27: share reviewed
        if (share.getState() == 27 && ReviewShareResult.wasReviewSuccessful(share)) {
            // Files are added only when the share is in state 27 and its review result is
            // successful. Any other combination throws ReviewNotYetFinishedException without
            // adding files.
            addNodesToDownloadTicket(nodes, ticket);
            ticket.setClientIdentifier(clientIdentifier);

            // The share part of the message shows "encrypted" for encrypted shares and nothing
            // otherwise.
            log.info("Created download ticket [{}] for identifier '{}' and share [{}]/{} (#{} nodes)", transferTicketUuid, clientIdentifier, share.getUuid(), share.isEncrypted() ? "encrypted" : "", nodes.size());
            return ticket;
        } else {
            throw new ReviewNotYetFinishedException("Can not create a download ticket for nodes belonging to the share " + share + ", as reviewing failed or is not yet completed.");
        }
    }


    /**
     * Wraps the base creation: a TransferException becomes a DownloadException, and a review
     * failure is rethrown with the delivery uuid in its message and the original as its cause.
     * Security level and delivery uuid are set only on success, and the ticket is then saved.
     */
    protected IDownloadTicket createDownloadTicket(String deliveryUuid, String clientIdentifier, Set<INode> nodes, int securityLevel)
            throws DownloadException, ReviewNotYetFinishedException {
        IDownloadTicket ticket;
        try {
            ticket = createDownloadTicket(nodes, clientIdentifier);
            ticket.setSecurityLevel(securityLevel);
            ticket.setDeliveryUuid(deliveryUuid);
        } catch (TransferException e) {
            throw new DownloadException("Could not create download ticket for delivery " + deliveryUuid, e);
        } catch (ReviewNotYetFinishedException e) {
            throw new ReviewNotYetFinishedException("Could not create download ticket for delivery " + deliveryUuid + " due to reviewing issues.", e);
        }
        // Saved after both fields are set, so they are stored together with the files.
        downloadTicketRepository.save((DownloadTicket) ticket);
        return ticket;
    }

    /**
     * Applies the access gates in a fixed order: password first, then e-mail matching, then
     * disclaimer. The first two throw IllegalStateException and the third throws
     * DisclaimerNotAcceptedException, so no ticket exists unless all three pass.
     */
    private IDownloadTicket createDownloadTicketForDelivery(String deliveryUuid, String clientIdentifier, String clientIpAddress, HttpSession session)
            throws DownloadException, ReviewNotYetFinishedException {

        // check if a password is given and correct
        if (!accessBlockedByPasswordService.isAccessible(deliveryUuid, session)) {
            // Checked before anything is loaded, so a blocked delivery never reaches ticket
            // creation.
            throw new IllegalStateException("Password for delivery is required!");
        }

        // check if an email is given and matches the recipient's email
        if (deliveryEmailMatchingService.isEmailMissingOrInvalid(deliveryUuid, session)) {
            throw new IllegalStateException("Email matching for delivery is required!");
        }

        IDownloadTicket ticket;
        // Evaluated against the logged-in user; see isDisclaimerAcceptanceRequired for when a
        // disclaimer applies.
        boolean disclaimerAcceptanceNeeded = isDisclaimerAcceptanceRequired(deliveryUuid);
        if (!disclaimerAcceptanceNeeded) {
            //SET SHARE OR SHAREINFO AS SENDER AND ADD ALL FILES TO TICKET
            IShare share = findDeliveryShareByDelivery.findDeliveryShareByDelivery(deliveryUuid);
            // All children of the delivery share are copied into a HashSet. Duplicates collapse,
            // and the iteration order that picks the first node for the share id is not fixed. The
            // share's own security level is stamped on the ticket.
            ticket = createDownloadTicket(deliveryUuid, clientIdentifier, new HashSet<>(findChildren.findChildren(share.getUuid())), share.getSecurityLevel());
            // The share must be an IDeliveryShare or the cast throws. The peer event is published
            // only when the service finds the delivery forwarded.
            publishDownloadStartedPeerEvent.publishIfForwarded((IDeliveryShare) share, deliveryUuid, clientIpAddress, ticket.getCreatedBy(), extractDownloadUserEmail());

            // publish the download started server event if the delivery protocol is enabled
            if (Boolean.TRUE.equals(configManager.findValueBoolean("dravanix.delivery.protocol.download.enabled"))) {
                // Reached only when the config value is exactly TRUE; a missing or null flag
                // counts as disabled.
                IDelivery delivery = deliveryNoCycleManager.findDeliveryByUuid(deliveryUuid);
                // The sender comes from the delivery's originator or sender, with the share as
                // fallback (see SenderInfo.of).
                SenderInfo info = extractSenderInfo(delivery, share);
                String sender = info.uuid();
                String downloadUserEmail = extractDownloadUserEmail();
                String senderUserEmail = info.email();
                String subject = delivery.getMessage().getSubject();
                // File names are read back by ticket uuid after createDownloadTicket has saved the
                // ticket, so they list only the files actually added.
                List<String> downloadFileNames = downloadTicketRepository.findFilenamesByDownloadTicketUuid(ticket.getUuid());
                publishDownloadStartedEvent(clientIpAddress, ticket, downloadUserEmail, senderUserEmail, sender, subject, downloadFileNames);

            }
        } else {
            // Thrown when the logged-in user still has to accept the delivery's disclaimer.
            throw new DisclaimerNotAcceptedException("The disclaimer for the download has not been accepted! [" + deliveryUuid + "]");
        }
        return ticket;
    }

    /**
     * Resolves sender UUID and email address for the download-started event from the delivery's
     * sender/originator or, if there is none, from the share itself.
     */
    SenderInfo extractSenderInfo(IDelivery delivery, IShare share) {
        // Package-private delegate to SenderInfo.of that callers can replace.
        return SenderInfo.of(delivery, share);
    }

    /**
     * A sender uuid and email address taken from the given delivery.
     * This might be either the originator or the sender, whichever exists in the delivery.
     */
    public record SenderInfo(String uuid, String email) {
        /**
         * The delivery's originator or sender wins when present. Otherwise the share's creator
         * becomes the uuid and the owner's member address becomes the email.
         */
        public static SenderInfo of(IDelivery delivery, IShare share) {
            ISender senderOrOriginator = delivery.getOriginatorOrSender();
            if (senderOrOriginator != null) {
                return new SenderInfo(senderOrOriginator.getUuid(), senderOrOriginator.getAddress());
            }
            // no sender or originator: fall back to the share's creator and its owner's address
            String createdBy = share.getCreatedBy();
            // Each map step yields empty on null, so a missing owner, member or address all end in
            // an empty string rather than null.
            String senderEmail = Optional.ofNullable(share.getOwner())
                    .map(IShareMembership::getShareMember)
                    .map(IShareMember::getAddress)
                    .orElse("");
            return new SenderInfo(createdBy, senderEmail);
        }
    }

    /**
     * Returns an empty string instead of null both when no user is logged in and when the resolver
     * finds no address, so the events built from it never receive null here.
     */
    String extractDownloadUserEmail() {
        IUser user = findLoggedInUser.findLoggedInUser();
        if (user == null) {
            return "";
        }
        String address = downloadRecipientResolver.resolveAddress(user);
        return address == null ? "" : address;
    }

    /**
     * The event's base data uses the ticket recipient's address and the client IP, with no third
     * value.
     */
    private void publishDownloadStartedEvent(String clientIpAddress, IDownloadTicket downloadTicket, String downloadUserEmail, String senderUserEmail, String senderUuid, String subject, List<String> fileNames) {
        DeliveryDownloadStartedServerEvent event = new DeliveryDownloadStartedServerEvent(
                new EventBaseData(downloadTicket.getRecipient().getAddress(), clientIpAddress, null),
                downloadTicket.getUuid(), downloadTicket.getCreatedBy(), downloadUserEmail, senderUserEmail, senderUuid, subject, fileNames);
        serverEventPublisher.publishEvent(event);
    }

    @NotNull
    protected HttpServletRequest findCurrentRequest() {
        // Unlike getRequestAttributes, currentRequestAttributes throws IllegalStateException when
        // no request is bound, so this never returns null.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    @Override
    public IDownloadTicket createDownloadTicketForDelivery(String deliveryUuid, String clientIpAddress, HttpSession session) throws DownloadException, ReviewNotYetFinishedException {
        log.info("Requesting download ticket creation for delivery [{}]", deliveryUuid);
        // Passes a null client identifier, so tickets created through this path carry none.
        return createDownloadTicketForDelivery(deliveryUuid, null, clientIpAddress, session);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void commitDownloadTicket(DownloadTicket ticket) throws TransferException {
        // A null ticket is rejected with IllegalArgumentException before any state change.
        if (ticket == null) {
            throw new IllegalArgumentException("Download Ticket can not be empty");
        }
        // Order matters: the ticket is force-committed and saved before the transfer layer commits
        // by uuid. Unlike finalizeDownloadTicket, this runs no finish audit and no
        // delivery-consumed check.
        ticket.forceCommitAndCloseTicket();
        downloadTicketRepository.save(ticket);
        downloadTransferManager.commitTransfer(ticket.getUuid());
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void finalizeDownloadTicket(DownloadTicket ticket) throws TransferException {
        // Force-commits, sets state 30, saves, then runs the E2EE finish steps and the consumed
        // check. rollbackFor = Exception also rolls back on checked exceptions, which Spring
        // otherwise lets commit.
        ticket.forceCommitAndCloseTicket();
        ticket.setState(30);
        downloadTicketRepository.save(ticket);
        log.info("Download ticket [{}] fully committed", ticket.getUuid());
        downloadFinished(ticket, DownloadType.E2EE);
        changeStateToDeliveredAndSendDownloadCommittedNotification(ticket);
    }


    @Transactional
    @Override
    public void deleteDownloadTicket(IDownloadTicket ticket) {
        // A locked segment cache only logs a warning; the ticket is still deleted from the
        // repository.
        String uuid = ticket.getUuid();
        log.info("Deleting download ticket [{}]", uuid);
        try {
            downloadTransferManager.removeSegmentCacheFromPool(uuid);
        } catch (TransferCacheLockedException e) {
            log.warn("Could not remove segment cache from pool for download ticket [{}]", uuid, e);
        }
        // Deletes by uuid without loading the entity first.
        downloadTicketRepository.deleteWithoutLoading(uuid);
    }


    @Transactional
    @Override
    public void deleteDownloadTicketsByUser(IUser user) {
        // Tickets where the user is the recipient are deleted in bulk without touching segment
        // caches. Tickets the user created go one by one through deleteDownloadTicket, which also
        // releases their caches.
        downloadTicketRepository.deleteAllByRecipient(user);
        downloadTicketRepository.findAllByCreatedBy(user.getUuid()).forEach(this::deleteDownloadTicket);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDownloadTicket findDownloadTicket(String downloadTicketUuid) {
        // Plain lookup by uuid with no check of the logged-in user, unlike the file-based lookups
        // above.
        return downloadTicketRepository.findByUuid(downloadTicketUuid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public IDownloadTicket findDownloadTicketByDelivery(String deliveryUuid, String clientIpAddress, HttpSession session) throws DownloadException, ReviewNotYetFinishedException {
        // acquire the delivery's write lock before reading uncommitted tickets, so that concurrent calls
        // do not both create a new ticket
        deliveryRepository.findByUuidForUpdate(deliveryUuid)
                .orElseThrow(() -> new DownloadException("Delivery not found: " + deliveryUuid));
        // The row lock on the delivery, taken just above, makes concurrent calls wait here. The
        // first uncommitted ticket in id order is the candidate.
        IDownloadTicket ticket = downloadTicketRepository.findByDeliveryUuidAndUncommittedOrderedById(deliveryUuid).stream().findFirst().orElse(null);
        // A ticket in state 30 or higher counts as finished, so a fresh ticket is created through
        // all the access gates. For example, a candidate in state 20 is returned as is, while one
        // in state 30 leads to a new ticket.
        if (ticket == null || ticket.getState() >= 30) {
            log.info("No download ticket found for delivery [{}]. Creating a new one", deliveryUuid);
            // create a new download ticket for this delivery
            ticket = createDownloadTicketForDelivery(deliveryUuid, clientIpAddress, session);
        }
        return ticket;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Set<IDownloadTicket> findDownloadTicketsByDeliveryAndAgent(String deliveryUuid, String callingAgent) {
        // Pass-through to the repository; only uncommitted tickets for this delivery and calling
        // agent are returned.
        return downloadTicketRepository.findByDeliveryUuidAndCallingAgentAndUncommitted(deliveryUuid, callingAgent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDisclaimerAcceptanceRequired(String deliveryUuid) {
        // Each assertion fails on a missing input: a blank uuid, no logged-in user, or a delivery
        // that cannot be found.
        Assert.notNullOrEmpty(deliveryUuid, "No delivery uuid provided to check if disclaimer acceptance required");
        IUser user = findLoggedInUser.findLoggedInUser();
        Assert.notNull(user, "Can not check if disclaimer acceptance is needed, since no user is logged in");
        IDelivery delivery = deliveryNoCycleManager.findDeliveryByUuid(deliveryUuid);
        Assert.notNull(delivery, "Can not check if disclaimer acceptance is needed, since mandatory delivery is [" + deliveryUuid + "] is not found");
        return isDisclaimerAcceptanceRequired(delivery, user);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDisclaimerAcceptanceRequired(IDelivery delivery) {
        // Same check as the uuid variant, for callers that already hold the delivery.
        Assert.notNull(delivery, "No delivery provided to check if disclaimer acceptance required");
        IUser user = findLoggedInUser.findLoggedInUser();
        Assert.notNull(user, "Can not check if disclaimer acceptance is needed, since no user is logged in");
        return isDisclaimerAcceptanceRequired(delivery, user);
    }

    /**
     * Returns true only when the delivery has a sender, the logged-in user is not that sender, the
     * subject passes isDisclaimerHandlingRequired, and the delivery's disclaimer information is
     * null or empty. A sender opening their own delivery never needs a disclaimer, and once
     * disclaimer information is stored the answer becomes false.
     */
    private boolean isDisclaimerAcceptanceRequired(IDelivery delivery, IUser loggedInUser) {
        boolean result = false;

        ISender sender = delivery.getSender();
        if (sender != null) {
            if (!StringUtils.equals(loggedInUser.getUuid(), sender.getUuid())) {
                String subject = delivery.getMessage().getSubject();
                boolean disclaimerHandlingRequired = isDisclaimerHandlingRequired(subject);

                if (disclaimerHandlingRequired) {
                    result = StringUtils.isEmpty(delivery.getDisclaimerInformation());
                }
            }
        }

        return result;
    }

    /**
     * Checks whether the given <code>deliverySubject</code> is relevant for disclaimer acceptance.
     * <p>
     * This is the case if <code>dravanix.disclaimer.download.enabled</code> is set to true.
     * Additionally, prefixes from <code>dravanix.disclaimer.download.subject.prefixes</code> can be configured
     * in order to limit the applicability of the disclaimer to deliveries with specific subjects.
     * Prefixes are separated with the ',' character (comma).
     * <p>
     * Example: if prefixes <code>["Invoice", "Confidential"]</code> are configured, a delivery with subject
     * <code>"Invoice 123"</code> and <code>"Confidential2024"</code> will be relevant for the disclaimer.
     *
     * @param deliverySubject the delivery subject for which to check whether the disclaimer is needed or not
     * @return <code>true</code> if the disclaimer functionality is enabled and the given deliverySubject has a matching prefix
     */
    @Override
    public boolean isDisclaimerHandlingRequired(String deliverySubject) {
        // With the feature flag off, the subject is never examined.
        boolean disclaimerHandlingRequired = loadConfigService.loadValueBooleanPrimitive("dravanix.disclaimer.download.enabled");
        if (!disclaimerHandlingRequired) {
            return false;
        }

        // The config value is split on commas. For "Invoice, Confidential" this gives ["Invoice",
        // " Confidential"], and the trim in the loop turns the second into "Confidential". Java's
        // split drops trailing empty entries, so "Invoice," yields only ["Invoice"].
        String[] subjectPrefixes = StringUtils.defaultIfEmpty(loadConfigService.loadValueString("dravanix.disclaimer.download.subject.prefixes"), "").split(",");
        boolean foundMatchingPrefix = false;
        // A null subject is treated as empty, and leading spaces are trimmed. For example, "
        // Confidential2024" becomes "Confidential2024" and matches the prefix "Confidential";
        // matching stays case-sensitive.
        String subject = StringUtils.defaultIfEmpty(deliverySubject, "").trim();
        if (ArrayUtils.isNotEmpty(subjectPrefixes)) {
            for (String prefix : subjectPrefixes) {
                // The first matching prefix ends the loop; the order of prefixes does not change
                // the result.
                if (subject.startsWith(StringUtils.trim(prefix))) {
                    foundMatchingPrefix = true;
                    break;
                }
            }
        } else {
            // no prefixes configured but config is enabled, thus we can return true
            return true;
        }
        return foundMatchingPrefix;
    }


    @Autowired
    public void setConfigManager(@Qualifier("configManager") IConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setDeliveryNoCycleManager(@Qualifier("deliveryNoCycleManager") IDeliveryNoCycleManager deliveryNoCycleManager) {
        this.deliveryNoCycleManager = deliveryNoCycleManager;
    }

    @Autowired
    public void setFindDeliveryShareByDelivery(FindDeliveryShareByDelivery findDeliveryShareByDelivery) {
        this.findDeliveryShareByDelivery = findDeliveryShareByDelivery;
    }

    @Autowired
    public void setDeliveryRepository(IDeliveryRepository deliveryRepository) {
        this.deliveryRepository = deliveryRepository;
    }

    @Autowired
    public void setDownloadTicketRepository(IDownloadTicketRepository downloadTicketRepository) {
        this.downloadTicketRepository = downloadTicketRepository;
    }

    @Autowired
    public void setDownloadTransferManager(@Qualifier("downloadTransferManager") IDownloadTransferManager downloadTransferManager) {
        this.downloadTransferManager = downloadTransferManager;
    }

    @Autowired
    public void setNotifyAboutDownloadCommittedService(NotifyAboutDownloadCommittedService notifyAboutDownloadCommittedService) {
        this.notifyAboutDownloadCommittedService = notifyAboutDownloadCommittedService;
    }

    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    @Autowired
    public void setServerEventPublisher(IServerEventPublisher serverEventPublisher) {
        this.serverEventPublisher = serverEventPublisher;
    }

    @Autowired
    public void setFindChildren(FindChildren findChildren) {
        this.findChildren = findChildren;
    }

    @Autowired
    public void setShareRepository(IShareRepository shareRepository) {
        this.shareRepository = shareRepository;
    }

    @Autowired
    public void setDeliveryShareRepository(IDeliveryShareRepository deliveryShareRepository) {
        this.deliveryShareRepository = deliveryShareRepository;
    }

    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    @Autowired
    public void setAccessBlockedByPasswordService(AccessBlockedByPasswordService accessBlockedByPasswordService) {
        this.accessBlockedByPasswordService = accessBlockedByPasswordService;
    }

    @Autowired
    public void setDeliveryEmailMatchingService(DeliveryEmailMatchingService deliveryEmailMatchingService) {
        this.deliveryEmailMatchingService = deliveryEmailMatchingService;
    }

    @Autowired
    public void setMarkDeliveryConsumed(MarkDeliveryConsumed markDeliveryConsumed) {
        this.markDeliveryConsumed = markDeliveryConsumed;
    }

    @Autowired
    public void setAuditDeliveryDownload(AuditDeliveryDownload auditDeliveryDownload) {
        this.auditDeliveryDownload = auditDeliveryDownload;
    }

    @Autowired
    public void setDownloadRecipientResolver(DownloadRecipientResolver downloadRecipientResolver) {
        this.downloadRecipientResolver = downloadRecipientResolver;
    }

    @Autowired
    public void setPublishDownloadStartedPeerEvent(PublishDownloadStartedPeerEvent publishDownloadStartedPeerEvent) {
        this.publishDownloadStartedPeerEvent = publishDownloadStartedPeerEvent;
    }

}
