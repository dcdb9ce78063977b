/*
 * A member downloaded the content of a file to preview it.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import lombok.Value;

/**
 * Has the same shape as FileContentDownloaded. Only the class tells a preview from a download, and
 * DownloadFileContentService picks it by its forPreview flag.
 */
@Value(staticConstructor = "from")
public class FileContentDownloadedForPreview implements FileContentEvent {

    FileContentStorageSlotId storageSlotId;
    FileId fileId;
    File file;
    SecutransferUserId downloader;

    /**
     * Implements the FileContentEvent accessor names, which Lombok's getters do not provide.
     */
    @Override
    public FileContentStorageSlotId atStorageSlotId() {
        return storageSlotId;
    }

    @Override
    public FileId forFileId() {
        return fileId;
    }
}
