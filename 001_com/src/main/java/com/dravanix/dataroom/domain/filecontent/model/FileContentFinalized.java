/*
 * The reviewed content of a file is accepted and can be downloaded.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileContentFinalized implements FileContentEvent {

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
