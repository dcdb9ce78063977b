/*
 * Uploads a file over REST: register it in a folder, send its segments, commit each segment with
 * the hash and length it was sent with, and commit the file.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.RegistrationException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IFileNode;

import java.io.IOException;
import java.io.InputStream;

public interface IRestUploadTransferManager {

    IFileNode createFileInFolder(String name, String folderUuid, long contentLength, long lastModified)
            throws RegistrationException, TransferException;

    void uploadSegmentToFile(InputStream inputStream, long transferLength, long segmentContentLength, String fileUuid,
            int segmentNumber) throws IOException, TransferException;

    void commitUploadedSegment(String fileUuid, int segmentNumber, String transferHash, long transferLength) throws TransferException;

    void commitFileUpload(String fileUuid) throws TransferException;
}
