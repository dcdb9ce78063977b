/*
 * A stored file content whose file is gone or in no state that uses it.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

import lombok.Value;

@Value(staticConstructor = "from")
public class OrphanedFileContent implements FileContent {

    FileContentStorageSlotId atStorageSlotId;
    FileId forFileId;
}
