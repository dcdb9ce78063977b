/*
 * A file content that is uploaded in chunks: the multipart upload of its storage slot, the size
 * of every chunk but the last, and the size of the whole file.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import lombok.Value;

@Value(staticConstructor = "from")
public class ChunkedFileContent {

    FileContentStorageSlotId storageSlotId;
    String uploadId;
    long chunkSizeInByte;
    long fileSizeInByte;

    public int numberOfChunks() {
        return (int) Math.max(1, (fileSizeInByte + chunkSizeInByte - 1) / chunkSizeInByte);
    }
}
