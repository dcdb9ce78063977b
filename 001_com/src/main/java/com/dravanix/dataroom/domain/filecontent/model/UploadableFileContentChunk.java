/*
 * One chunk of a file's content whose upload has started: the slot, the file, where the chunk
 * starts and its size.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.ChunkOffset;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import lombok.Value;

@Value(staticConstructor = "from")
public class UploadableFileContentChunk {

    FileContentStorageSlotId atStorageSlotId;
    FileId forFileId;
    ChunkOffset atOffset;
    FileSize ofSize;
}
