/*
 * Something that happened to a file's content in its storage slot.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

public interface FileContentEvent {

    FileContentStorageSlotId atStorageSlotId();

    FileId forFileId();
}
