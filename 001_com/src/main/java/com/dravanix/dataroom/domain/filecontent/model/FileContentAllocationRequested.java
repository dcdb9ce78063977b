/*
 * A storage slot is asked for the content of a file that is intended for sharing.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import java.util.UUID;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileContentAllocationRequested implements FileContentEvent {

    FileContentStorageSlotId storageSlotId;
    FileId fileId;
    FileSize fileSize;
    UUID bySharerId;

    @Override
    public FileContentStorageSlotId atStorageSlotId() {
        return storageSlotId;
    }

    @Override
    public FileId forFileId() {
        return fileId;
    }
}
