/*
 * Runs the transfer tickets of REST deliveries on the upload and download managers. The upload
 * ticket of a delivery share carries the REST client's namespace as client identifier; committing
 * the delivery commits that ticket (only for the same namespace) and moves the share to persisted
 * (state 20), the state the delivery manager sends from. Committing a download force-commits the
 * logged-in user's open download tickets of the share's deliveries that carry the calling agent.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.DownloadException;
import com.dravanix.exception.transfer.ReviewNotYetFinishedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.manager.download.IDownloadManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.state.IStateManager;
import com.dravanix.server.manager.upload.IUploadManager;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.Share;
import com.dravanix.server.model.transfer.DownloadTicket;
import com.dravanix.server.model.transfer.TransferTicket;
import com.dravanix.server.persistence.node.IShareRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component("restTransferTicketManager")
@RequiredArgsConstructor
public class RestTransferTicketManager implements IRestTransferTicketManager {

    private static final int TICKET_COMMITTED = 30;
    private static final int SHARE_PERSISTED = 20;

    private final IUploadManager uploadManager;
    private final IUploadTransferManager uploadTransferManager;
    private final IDownloadManager downloadManager;
    private final IStateManager stateManager;
    private final IShareRepository shareRepository;
    private final FindLoggedInUser findLoggedInUser;

    /**
     * The new ticket targets the share itself and is authorized (quota) at once, so files can be
     * registered in the share right away.
     */
    @Override
    @Transactional(rollbackFor = TransferException.class)
    public IUploadTicket createAndAuthorizeTransferTicketForDelivery(IDeliveryShare deliveryShare, int securityLevel, String namespace)
            throws TransferException {
        IUploadTicket ticket = uploadManager.createUploadTicket(deliveryShare.getUuid(), securityLevel, namespace);
        uploadTransferManager.resumeTransferTicket(ticket.getUuid());
        log.info("Created and authorized upload ticket [{}] for delivery share [{}] in namespace '{}'", ticket.getUuid(),
                deliveryShare.getUuid(), namespace);
        return ticket;
    }

    @Override
    public IUploadTicket getUploadTicketForFolder(String folderUuid) throws TransferException {
        IUploadTicket ticket = uploadManager.findUploadTicketByShareUuid(folderUuid);
        if (ticket == null) {
            throw new TransferException("No upload ticket for folder [" + folderUuid + "]");
        }
        return ticket;
    }

    /**
     * An already committed ticket is not committed again, so a repeated commit only makes sure the
     * share is persisted.
     */
    @Override
    @Transactional(noRollbackFor = TransferException.class)
    public void commitDelivery(IDeliveryShare deliveryShare, String namespace) throws TransferException {
        IUploadTicket ticket = getUploadTicketForFolder(deliveryShare.getUuid());
        String ticketNamespace = ((TransferTicket) ticket).getClientIdentifier();
        if (ticketNamespace != null && !ticketNamespace.equals(namespace)) {
            throw new TransferException("Upload ticket [" + ticket.getUuid() + "] of delivery share [" + deliveryShare.getUuid()
                    + "] belongs to namespace '" + ticketNamespace + "', not '" + namespace + "'");
        }
        if (ticket.getState() < TICKET_COMMITTED) {
            uploadManager.commitUpload(ticket.getUuid());
        }
        if (deliveryShare.getState() < SHARE_PERSISTED) {
            stateManager.transitionTo(deliveryShare, SHARE_PERSISTED);
            shareRepository.save((Share) deliveryShare);
        }
        log.info("Committed delivery share [{}] with upload ticket [{}]", deliveryShare.getUuid(), ticket.getUuid());
    }

    /**
     * Tickets of other users and tickets without this calling agent stay as they are.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void commitDeliveryDownload(IDeliveryShare deliveryShare, String callingAgent)
            throws TransferException, DownloadException, ReviewNotYetFinishedException {
        String userUuid = findLoggedInUser.findLoggedInUserUuid()
                .orElseThrow(() -> new TransferException("No logged-in user to commit the download of delivery share ["
                        + deliveryShare.getUuid() + "]"));
        int committed = 0;
        for (IDelivery delivery : deliveryShare.getDeliveries()) {
            for (IDownloadTicket ticket : downloadManager.findDownloadTicketsByDeliveryAndAgent(delivery.getUuid(), callingAgent)) {
                if (ticket.getRecipient() != null && userUuid.equals(ticket.getRecipient().getUuid())) {
                    downloadManager.commitDownloadTicket((DownloadTicket) ticket);
                    committed++;
                }
            }
        }
        log.info("Committed {} download ticket(s) of user [{}] with agent '{}' for delivery share [{}]", committed, userUuid,
                callingAgent, deliveryShare.getUuid());
    }
}
