/*
 * The upload of a file's content into its storage slot has started.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileContentUploadStarted implements FileContentEvent {

    FileContentStorageSlotId storageSlotId;
    FileId fileId;
    FileSize fileSize;

    @Override
    public FileContentStorageSlotId atStorageSlotId() {
        return storageSlotId;
    }

    @Override
    public FileId forFileId() {
        return fileId;
    }
}
