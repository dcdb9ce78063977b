/*
 * The storage slot for the content of a file is allocated.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;

/**
 * Lombok makes the fields private final and adds getters, equals, hashCode and a static from
 * taking all five in declaration order.
 */
@Value(staticConstructor = "from")
public class FileContentAllocated implements FileContentEvent {

    FileContentStorageSlotId atStorageSlotId;
    FileId fileId;
    FileSize fileSize;
    UUID bySharerId;
    Instant when;

    /**
     * Written by hand because the getters Lombok generates are named getAtStorageSlotId and
     * getFileId, not the names the event interface requires.
     */
    @Override
    public FileContentStorageSlotId atStorageSlotId() {
        return atStorageSlotId;
    }

    @Override
    public FileId forFileId() {
        return fileId;
    }
}
