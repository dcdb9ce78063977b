/*
 * A ticket for uploading files into a share: the folder they go to and the files and folders
 * the upload created, so an unfinished upload can be cleaned up.
 */
package com.dravanix.model.transfer;

import com.dravanix.model.IShare;

import java.util.List;

public interface IUploadTicket extends ITransferTicket {

    void setRecipient(IShare share);

    String getTargetFolderUuid();

    void setTargetFolderUuid(String targetFolderUuid);

    List<String> getCreatedFolderUuids();
}
