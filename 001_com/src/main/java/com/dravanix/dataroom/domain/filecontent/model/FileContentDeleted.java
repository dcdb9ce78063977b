/*
 * The content of a file is deleted, together with its storage slot.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileContentDeleted implements FileContentEvent {

    FileContentStorageSlotId storageSlotId;
    FileId fileId;

    @Override
    public FileContentStorageSlotId atStorageSlotId() {
        return storageSlotId;
    }

    @Override
    public FileId forFileId() {
        return fileId;
    }
}
