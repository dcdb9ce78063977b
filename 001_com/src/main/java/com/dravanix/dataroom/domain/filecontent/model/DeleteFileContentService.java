/*
 * Deletes the stored content of a file, if it has one.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DeleteFileContentService {

    private final FileContents fileContents;

    /**
     * @return the slot the content was stored in, empty when the file had no content
     */
    public Optional<FileContentStorageSlotId> deleteFileContent(FileId fileId) {
        return fileContents.findForFile(fileId)
                .map(content -> fileContents.trigger(FileContentDeleted.from(content.getAtStorageSlotId(), fileId)).getAtStorageSlotId());
    }
}
