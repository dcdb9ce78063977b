/*
 * Writing a file's content into its storage slot failed; the slot is to be cleared.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileContentUploadFailed implements FileContentEvent {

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
