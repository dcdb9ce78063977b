/*
 * A file content that can be reviewed: its file is uploaded or still intended for sharing.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import lombok.Value;

@Value(staticConstructor = "from")
public class ReviewableFileContent implements FileContent {

    FileContentStorageSlotId atStorageSlotId;
    FileId forFileId;
    FileSize ofSize;
}
