/*
 * Manages upload tickets from creation to commit or removal. A ticket is created through the
 * upload transfer manager, reloaded from its repository and then bound to the share that owns the
 * target folder. As each file's bytes are confirmed, the file is committed; once every file of a
 * non-delivery ticket is committed, the ticket is marked committed and an upload-finished event is
 * published. Cancelling or deleting a ticket checks the caller's rights first, then removes the
 * files and folders created by an unfinished upload, and only then deletes the ticket. Ticket
 * states of 30 or more are treated as committed throughout.
 */
package com.dravanix.server.manager.upload;

import com.dravanix.exception.UploadTargetNotExistException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.Event;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IFolder;
import com.dravanix.model.INode;
import com.dravanix.model.IRecipient;
import com.dravanix.model.IShare;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.authentication.ILoggedInUserRetriever;
import com.dravanix.server.event.UploadServerEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.share.DeleteShare;
import com.dravanix.server.manager.transfer.IUploadTransferManager;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.EventBaseData;
import com.dravanix.server.model.Folder;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.Share;
import com.dravanix.server.model.transfer.UploadTicket;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.IFolderRepository;
import com.dravanix.server.persistence.node.INodeRepository;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.server.persistence.ticket.IUploadTicketRepository;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.util.Assert;
import com.dravanix.util.SecurityUtil;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Lazy
@Log4j2
@Component("uploadManager")
public class UploadManagerImpl implements IUploadManager {

    /**
     * Shared assertion message for the methods that take a ticket uuid instead of a ticket.
     */
    private static final String TICKET_NOT_NULL_EMPTY =
            "Upload ticket uuid must not be null or empty!";

    private IUploadTransferManager uploadTransferManager;
    private DeleteShare deleteShare;
    private IServerEventPublisher serverEventPublisher;
    private IUploadTicketRepository uploadTicketRepository;
    private IDeliveryShareRepository deliveryShareRepository;
    /**
     * Protected rather than private, so subclasses can reach these two repositories directly.
     */
    protected IShareRepository shareRepository;
    protected IFileNodeRepository fileNodeRepository;
    private IFolderRepository folderRepository;
    private INodeRepository nodeRepository;
    private ILoggedInUserRetriever loggedInUserRetriever;

    /**
     * The same as {@linkplain UploadManagerImpl#cancelUpload(IUploadTicket)} but takes a ticket
     * uuid.
     *
     * @param uploadTicketUuid
     *            The unique id of the upload ticket to cancel
     */
    @Transactional
    @Override
    public void cancelUpload(String uploadTicketUuid) {
        Assert.notNullOrEmpty(uploadTicketUuid, TICKET_NOT_NULL_EMPTY);
        // An unknown uuid makes the lookup yield no ticket, so it fails at the not-null assertion
        // of the overload below.
        cancelUpload(findUploadTicketByUuid(uploadTicketUuid));
    }

    @Transactional
    public void cancelUpload(IUploadTicket uploadTicket) {
        Assert.notNull(uploadTicket, "Upload ticket must not be null!");
        // Tickets at state 30 or above are rejected, so only uncommitted uploads can be cancelled.
        Assert.isFalse(uploadTicket.getState() >= 30,
                "Canceling a committed upload is not possible."
                        + "The cancel upload method can only be called for uncommitted upload tickets.");
        // Uuid and target are read before the ticket is deleted, because both are still needed
        // afterwards for the share lookup and the log line.
        String uuid = uploadTicket.getUuid();
        String targetFolderUuid = uploadTicket.getTargetFolderUuid();
        // Not forced, so the logged-in user must be allowed to delete the ticket, and unfinished
        // files and folders are removed as part of it.
        deleteUploadTicket(uploadTicket);
        // The target folder uuid is also looked up as a delivery share; when no delivery share has
        // that uuid, only the ticket and its unfinished nodes are removed.
        IDeliveryShare share = deliveryShareRepository.findByUuid(targetFolderUuid);
        if (Objects.nonNull(share)) {
            deleteShare.deleteDeliveryShare(share);
        }
        log.info("Upload for ticket [{}] was canceled", uuid);
    }

    @Override
    @Transactional
    public void commitFileUpload(IFileNode fileNode) throws TransferException {
        // The ticket is found through the file uuid, so a file not listed in any upload ticket
        // fails the assertion below.
        IUploadTicket ticket = findUploadTicketByFileNodeUuid(fileNode.getUuid());
        Assert.notNull(ticket, "Upload ticket uuid must not be null or emtpy!");
        // Only states above 3 are rejected; a file already at 3 passes again, so committing it
        // twice is allowed.
        if (fileNode.getState() > 3) {
            throw new TransferException(
                    "Could not commit file [" + fileNode.getUuid() + "]: it is in state "
                            + fileNode.getState());
        }
        // The file must be complete: with 500 of 1000 bytes committed, this throws and the state
        // stays unchanged.
        if (fileNode.getBytesCommitted() != fileNode.getContentLength()) {
            throw new TransferException("Could not commit file [" + fileNode.getUuid() + "]: "
                    + fileNode.getBytesCommitted() + " of " + fileNode.getContentLength()
                    + " bytes have been committed");
        }
        fileNode.setState(3);
        // For a delivery share recipient the file is marked committed, but the ticket state is
        // left unchanged and no event is sent.
        if (ticket.getRecipient() instanceof DeliveryShare) {
            // delivery ticket, no events for now
        } else {
            // folder send share ticket, publish event if all files have been transmitted
            if (isAllFilesAtLeastInRequiredState(ticket, 3)) {
                ticket.setState(30);
                IUser loggedInUser = AuthenticationHelper.getLoggedInUser();
                // Without a logged-in user the event message shows N/A, and the user passed to the
                // event data is null.
                String loggedInUserAddress =
                        loggedInUser != null ? loggedInUser.getAddress() : "N/A";
                UploadServerEvent event = new UploadServerEvent("User '"
                        + loggedInUserAddress + "' has finished upload with ticket uuid ["
                        + ticket.getUuid() + "]. Committed bytes: "
                        + ticket.getBytesCommitted(), Event.UPLOADFINISHED,
                        EventBaseData.build(loggedInUser,
                                (ServletRequestAttributes) RequestContextHolder
                                        .getRequestAttributes()),
                        ticket);
                serverEventPublisher.publishEvent(event);
            }
        }
    }

    @Override
    @Transactional(noRollbackFor = TransferException.class)
    public void commitUpload(String uploadTicketUuid) throws TransferException {
        Assert.notNullOrEmpty(uploadTicketUuid, TICKET_NOT_NULL_EMPTY);
        uploadTransferManager.commitTransfer(uploadTicketUuid);
    }

    @Override
    @Transactional
    public IUploadTicket createNotResumablePausedUploadTicket(String folderUuid, int securityLevel)
            throws TransferException {
        // An empty client identifier makes setupUploadTicket leave the ticket's client identifier
        // unset.
        return createUploadTicket(folderUuid, securityLevel, "");
    }

    @Override
    @Transactional
    public IUploadTicket createUploadTicket(String folderUuid, int securityLevel,
            String clientIdentifier) throws TransferException {
        // The transfer manager only returns the new ticket's uuid; the ticket is reloaded from the
        // repository so the target and security settings are applied to the stored ticket.
        String transferTicketUuid =
                uploadTransferManager.createTransferTicket(IUploadTicket.class);
        IUploadTicket ticket = uploadTicketRepository.findByUuid(transferTicketUuid);
        setupUploadTicket(folderUuid, securityLevel, clientIdentifier, ticket);
        return ticket;
    }

    @Override
    @Transactional
    public void deleteUploadTicket(IUploadTicket ticket) {
        // Neither forced nor exempt from checks: the logged-in user must pass the permission
        // check, and a delivery share recipient is kept.
        deleteUploadTicket(ticket, false, false);
    }

    @Override
    public void deleteUploadTicketSkippingPermissionChecks(IUploadTicket uploadTicket) {
        // Skips the permission check but is not forced, so a delivery share recipient is kept.
        deleteUploadTicket(uploadTicket, false, true);
    }

    private void deleteUploadTicket(IUploadTicket ticket, boolean forceDelete,
            boolean skipPermissionChecks) {
        Assert.notNull(ticket, "Cannot delete upload ticket because argument is null.");
        // Both forceDelete and skipPermissionChecks bypass the check; only forceDelete also
        // removes a delivery share recipient.
        checkDeleteUploadTicketPermissions(ticket, forceDelete || skipPermissionChecks,
                ticket.getUuid());
        // Cleanup must run before the state is set to 40, because both cleanup methods act only
        // while the state is below 30.
        deleteFilesForUnfinishedUploadTicket(ticket);
        deleteFoldersForUnfinishedUploadTicket(ticket);
        ticket.setState(40);
        log.info("Deleting upload ticket [{}]", ticket.getUuid());
        // The recipient is read before the ticket is deleted so the delivery share can still be
        // removed afterwards.
        IRecipient recipient = ticket.getRecipient();
        uploadTicketRepository.delete((UploadTicket) ticket);
        if (forceDelete && recipient instanceof DeliveryShare) {
            // on forced deletion the delivery share is removed as well, since no upload ticket
            // with file nodes or folders refers to it any more
            log.debug("Deleting {} [{}] since it has no corresponding transfer tickets or nodes.",
                    recipient.getClass().getSimpleName(), ((DeliveryShare) recipient).getUuid());
            deleteShare.deleteShare((DeliveryShare) recipient);
        }
    }

    @Override
    @Transactional
    public void deleteFoldersForUnfinishedUploadTicket(IUploadTicket ticket) {
        List<String> createdFolderUuids = ticket.getCreatedFolderUuids();
        // Committed tickets (state 30 or more) keep their folders; an empty list of created
        // folders also skips deletion.
        if (ticket.getState() < 30 && !createdFolderUuids.isEmpty()) {
            log.info("Deleting #{} unfinished folders for ticket [{}]", createdFolderUuids.size(),
                    ticket.getUuid());
            // Only folders returned by filterAllByNoChildrenWithChunks are deleted; created
            // folders that this query leaves out stay in place.
            Set<IFolder> folders =
                    folderRepository.filterAllByNoChildrenWithChunks(createdFolderUuids);
            folders.forEach(folderToBeDeleted -> deleteShare.deleteFolder(folderToBeDeleted));
        } else {
            log.debug("Upload ticket [{}] doesn't contain uncommitted folders to be deleted. "
                    + "Skipping deletion.", ticket.getUuid());
        }
    }

    @Override
    @Transactional
    public void deleteFilesForUnfinishedUploadTicket(IUploadTicket ticket) {
        List<String> fileUuids = ticket.getFileUuids();
        // As with folders, files are deleted only for uncommitted tickets that list at least one
        // file uuid.
        if (ticket.getState() < 30 && !fileUuids.isEmpty()) {
            log.info("Deleting #{} unfinished files for ticket [{}]", fileUuids.size(),
                    ticket.getUuid());
            Set<IFileNode> files;
            String targetFolderUuid = ticket.getTargetFolderUuid();
            // A blank target uuid gives no node, which leads to the branch that deletes only the
            // listed incomplete files.
            INode node = StringUtils.isNotBlank(targetFolderUuid)
                    ? nodeRepository.findByUuid(targetFolderUuid)
                    : null;
            if (node == null || node.getType().equals(Folder.class)
                    || node.getType().equals(Share.class)) {
                // In case the target folder uuid is a folder then there might be other files as
                // well in the upload ticket that belong to other shares
                files = fileNodeRepository.findSelectedIncompleteWithChunks(fileUuids);
            } else {
                // In case the target folder uuid is not a folder then all first level files in
                // the upload ticket belong to the same share
                files = fileNodeRepository.findAllByShareId(node.getId());
            }
            // Whichever query chose the files, each one is removed through DeleteShare.
            files.forEach(deleteShare::deleteFileNode);
        } else {
            log.debug("Upload ticket [{}] doesn't contain uncommitted files to be deleted. "
                    + "Skipping deletion.", ticket.getUuid());
        }
    }

    private void checkDeleteUploadTicketPermissions(IUploadTicket ticket, boolean forceDelete,
            String ticketUuid) {
        // The flag passed in here is already forceDelete or skipPermissionChecks combined, so
        // either one skips the check.
        if (forceDelete == true) {
            log.debug("Deletion of upload ticket [{}] is forced. No Permissions are checked.",
                    ticketUuid);
        } else {
            // A missing logged-in user is an IllegalArgumentException rather than a silent denial.
            IUser user = loggedInUserRetriever.retrieveLoggedInUser()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Logged in user must not be null. Permission check for upload ticket "
                                    + "deletion not possible"));
            boolean userInRole = SecurityUtil.isUserInRole(user, "ROLE_USER_ADMIN");
            boolean isCreator = user.getUuid().equals(ticket.getCreatedBy());
            boolean isSender = user.getUuid().equals(ticket.getSender().getUuid());
            // Any one of the three is enough: a user who is neither admin nor creator but is the
            // ticket's sender may still delete it.
            if (!userInRole && !isCreator && !isSender) {
                throw new IllegalStateException("logged in user [uuid: " + user.getUuid()
                        + "] is not allowed to delete upload ticket [uuid: " + ticketUuid
                        + "] since the ticket has been created by somebody else "
                        + "[createdby uuid: " + ticket.getCreatedBy()
                        + ", sender uuid: " + ticket.getSender().getUuid() + "]!");
            }
        }
    }

    @Override
    @Transactional
    public void deleteUploadTicketsByUser(IUser user, boolean forceDelete) {
        // Tickets are selected by creator only; tickets where the user is just the sender are not
        // included.
        List<IUploadTicket> list = findAllUploadTicketsByUser(user);
        log.info("Deleting #{} upload tickets for user [{}]. Deletion forced : {}", list.size(),
                user.getUuid(), forceDelete);
        // Permission checks are skipped only when forceDelete is true; otherwise each ticket is
        // checked against the logged-in user, not the user whose tickets are being deleted.
        list.forEach(ticket -> this.deleteUploadTicket(ticket, forceDelete, false));
    }

    private List<IUploadTicket> findAllUploadTicketsByUser(IUser user) {
        return uploadTicketRepository.findAllByCreatedBy(user.getUuid());
    }

    @Override
    public IUploadTicket findUploadTicketByFileNodeUuid(String fileNodeUuid) {
        // Returns the ticket whose file uuid list contains the given uuid.
        return uploadTicketRepository.findByFileUuidsContained(fileNodeUuid);
    }

    @Override
    public IUploadTicket findUploadTicketByShareUuid(String shareUuid) {
        // If several tickets target the same uuid, only the first one found is returned.
        return uploadTicketRepository.findFirstByTargetFolderUuid(shareUuid);
    }

    protected IUploadTicket findUploadTicketByUuid(String ultUuid) {
        return this.uploadTicketRepository.findByUuid(ultUuid);
    }

    /**
     * Loads every listed file one at a time; a missing file or one below the required state gives
     * false at once, and a ticket with no files gives true.
     */
    private boolean isAllFilesAtLeastInRequiredState(IUploadTicket uploadTicket, int requiredState) {
        for (String fileUuid : uploadTicket.getFileUuids()) {
            IFileNode file = fileNodeRepository.findByUuid(fileUuid);
            if ((file == null) || (file.getState() < requiredState)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Setter injection; the remaining setters below follow the same pattern for the other
     * collaborators.
     */
    @Autowired
    public void setDeliveryShareRepository(IDeliveryShareRepository deliveryShareRepository) {
        this.deliveryShareRepository = deliveryShareRepository;
    }

    @Autowired
    public void setFileNodeRepository(IFileNodeRepository fileNodeRepository) {
        this.fileNodeRepository = fileNodeRepository;
    }

    @Autowired
    public void setFolderRepository(IFolderRepository folderRepository) {
        this.folderRepository = folderRepository;
    }

    @Autowired
    public void setLoggedInUserRetriever(ILoggedInUserRetriever loggedInUserRetriever) {
        this.loggedInUserRetriever = loggedInUserRetriever;
    }

    @Autowired
    public void setNodeRepository(INodeRepository nodeRepository) {
        this.nodeRepository = nodeRepository;
    }

    @Autowired
    public void setServerEventPublisher(IServerEventPublisher serverEventPublisher) {
        this.serverEventPublisher = serverEventPublisher;
    }

    @Autowired
    public void setDeleteShare(DeleteShare deleteShare) {
        this.deleteShare = deleteShare;
    }

    @Autowired
    public void setShareRepository(IShareRepository shareRepository) {
        this.shareRepository = shareRepository;
    }

    @Autowired
    public void setUploadTicketRepository(IUploadTicketRepository uploadTicketRepository) {
        this.uploadTicketRepository = uploadTicketRepository;
    }

    @Autowired
    public void setUploadTransferManager(
            @Qualifier("uploadTransferManager") IUploadTransferManager uploadTransferManager) {
        this.uploadTransferManager = uploadTransferManager;
    }

    /**
     * Checks the target and fills in the given ticket without saving it; the caller's transaction
     * is expected to persist the changes.
     */
    @Override
    public void setupUploadTicket(String folderUuid, int securityLevel, String clientIdentifier,
            IUploadTicket uploadTicket) {
        // sanity check - the target folder must exist
        IFolder folder = folderRepository.findByUuid(folderUuid);
        // The target folder must already exist on the server, otherwise
        // UploadTargetNotExistException is thrown and the ticket is left unchanged.
        if (folder == null) {
            throw new UploadTargetNotExistException("No folder with uuid [" + folderUuid
                    + "] found!. The folder needs to "
                    + "be registered at server side before creating an upload ticket.");
        }
        // find corresponding share
        IShare share = shareRepository.findByShareId(folder.getShareId());
        // The folder must belong to a share; the share is found through the folder's share id.
        if (share == null) {
            throw new UploadTargetNotExistException(
                    "No share found for target folder! The folder needs to be inserted into a share "
                            + "before creating an upload ticket!");
        }
        // The recipient is the owning share while the target stays the given folder uuid, which
        // may point to a folder inside that share.
        uploadTicket.setRecipient(share);
        uploadTicket.setTargetFolderUuid(folderUuid);
        // Empty identifiers, such as the one from createNotResumablePausedUploadTicket, leave any
        // existing client identifier unchanged.
        if (StringUtils.isNotEmpty(clientIdentifier)) {
            uploadTicket.setClientIdentifier(clientIdentifier);
        }
        uploadTicket.setSecurityLevel(securityLevel);
    }
}
