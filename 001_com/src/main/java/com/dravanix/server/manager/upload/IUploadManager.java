/*
 * Manages upload tickets: creating and setting them up for a target folder, committing their
 * files and the ticket, and removing them with what an unfinished upload left behind.
 */
package com.dravanix.server.manager.upload;

import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IUploadTicket;

public interface IUploadManager {

    void cancelUpload(String uploadTicketUuid);

    void commitFileUpload(IFileNode fileNode) throws TransferException;

    void commitUpload(String uploadTicketUuid) throws TransferException;

    IUploadTicket createNotResumablePausedUploadTicket(String folderUuid, int securityLevel) throws TransferException;

    IUploadTicket createUploadTicket(String folderUuid, int securityLevel, String clientIdentifier) throws TransferException;

    void deleteUploadTicket(IUploadTicket ticket);

    void deleteUploadTicketSkippingPermissionChecks(IUploadTicket uploadTicket);

    void deleteFoldersForUnfinishedUploadTicket(IUploadTicket ticket);

    void deleteFilesForUnfinishedUploadTicket(IUploadTicket ticket);

    void deleteUploadTicketsByUser(IUser user, boolean forceDelete);

    IUploadTicket findUploadTicketByFileNodeUuid(String fileNodeUuid);

    IUploadTicket findUploadTicketByShareUuid(String shareUuid);

    void setupUploadTicket(String folderUuid, int securityLevel, String clientIdentifier, IUploadTicket uploadTicket);
}
