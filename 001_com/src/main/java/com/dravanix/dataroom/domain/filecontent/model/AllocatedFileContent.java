/*
 * A file content with an allocated storage slot, ready for its upload.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import lombok.Value;

@Value(staticConstructor = "from")
public class AllocatedFileContent implements FileContent {

    FileContentStorageSlotId atStorageSlotId;
    FileId forFileId;
    FileSize ofSize;
    SecutransferUserId bySharerId;
}
