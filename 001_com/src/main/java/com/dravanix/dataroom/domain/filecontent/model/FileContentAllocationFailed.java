/*
 * No storage slot could be allocated for the content of a file.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileContentAllocationFailed implements FileContentEvent {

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
