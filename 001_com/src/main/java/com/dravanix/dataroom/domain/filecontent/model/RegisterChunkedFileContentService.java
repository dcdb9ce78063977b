/*
 * Prepares the chunked upload of an allocated file content: a file that comes in chunks gets a
 * multipart upload in its storage slot, which the chunks fill part by part.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.dataroom.domain.filecontent.application.DetermineChunkInformationService;
import com.dravanix.server.manager.storage.IStorageManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RegisterChunkedFileContentService {

    private final DetermineChunkInformationService determineChunkInformationService;
    private final ChunkedFileContents chunkedFileContents;
    private final IStorageManager storageManager;

    public void registerIfChunked(AllocatedFileContent content) {
        if (determineChunkInformationService.determineChunkInformationForFile(content.getForFileId())
                instanceof FileContentChunkInformation.ChunkedSegments(long chunkSizeInByte)) {
            String uploadId = storageManager.beginMultipartUpload(content.getAtStorageSlotId().getId());
            chunkedFileContents.register(ChunkedFileContent.from(content.getAtStorageSlotId(), uploadId, chunkSizeInByte,
                    content.getOfSize().getSizeInByte()));
        }
    }
}
