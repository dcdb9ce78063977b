/*
 * Deletes the content of a deleted file: its storage slot with its node and segment, and a chunked
 * upload that was still under way.
 */
package com.dravanix.dataroom.domain.filecontent.infrastructure;

import com.dravanix.dataroom.domain.filecontent.model.ChunkedFileContents;
import com.dravanix.dataroom.domain.filecontent.model.DeleteFileContentService;
import com.dravanix.domain.commons.model.FileId;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DeleteFileContentHandler {

    private final DeleteFileContentService deleteFileContentService;
    private final ChunkedFileContents chunkedFileContents;

    public void handle(FileId deletedFileId) {
        deleteFileContentService.deleteFileContent(deletedFileId).ifPresent(chunkedFileContents::delete);
    }
}
