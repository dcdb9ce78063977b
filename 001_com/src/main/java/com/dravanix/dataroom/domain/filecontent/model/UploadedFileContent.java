/*
 * A file content that is uploaded and waits for its review.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import lombok.Value;

@Value(staticConstructor = "from")
public class UploadedFileContent implements FileContent {

    FileContentStorageSlotId atStorageSlotId;
    FileId forFileId;
    FileSize ofSize;
}
