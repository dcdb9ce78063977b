/*
 * A file's content whose upload has started: the storage slot it goes to, the file and its size.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import lombok.Value;

@Value(staticConstructor = "from")
public class UploadableFileContent implements FileContent {

    FileContentStorageSlotId atStorageSlotId;
    FileId forFileId;
    FileSize ofSize;
}
