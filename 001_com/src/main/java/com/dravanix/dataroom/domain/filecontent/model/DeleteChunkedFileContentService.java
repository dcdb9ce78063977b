/*
 * Forgets the chunked upload of a file content.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DeleteChunkedFileContentService {

    private final ChunkedFileContents chunkedFileContents;

    public void deleteChunkedFileContent(FileContentStorageSlotId storageSlotId) {
        chunkedFileContents.delete(storageSlotId);
    }
}
