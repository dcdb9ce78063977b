/*
 * A reviewed file content that the members of its parent can download.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;

import lombok.Value;

@Value(staticConstructor = "from")
public class DownloadableFileContent implements FileContent {

    FileContentStorageSlotId atStorageSlotId;
    FileId forFileId;
    FileSize ofSize;
}
