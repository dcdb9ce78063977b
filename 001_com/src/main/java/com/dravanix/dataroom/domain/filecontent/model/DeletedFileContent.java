/*
 * A file content that is deleted.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

import lombok.Value;

/**
 * Only the slot and the file id remain; size and sharer are no longer carried once deleted.
 */
@Value(staticConstructor = "from")
public class DeletedFileContent implements FileContent {

    FileContentStorageSlotId atStorageSlotId;
    FileId forFileId;
}
