/*
 * Writes a file's content, read from the stream, into the storage slot allocated for it, commits
 * the slot and records the content as uploaded. A failed write records the failure (which clears the slot).
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.server.manager.storage.IStorageManager;

import io.vavr.control.Either;

import java.io.IOException;
import java.io.InputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class UploadFileContentService {

    private final FileContents fileContents;
    private final IStorageManager storageManager;

    public Either<FileContentUploadError, FileContent> uploadFileContent(UploadableFileContent content, InputStream stream) {
        String slot = content.getAtStorageSlotId().toString();
        try {
            storageManager.write(slot, content.getOfSize().getSizeInByte(), stream);
            storageManager.commit(slot);
        } catch (IOException | RuntimeException e) {
            log.error("Writing the content of file {} into slot {} failed", content.getForFileId(), slot, e);
            fileContents.trigger(FileContentUploadFailed.from(content.getAtStorageSlotId(), content.getForFileId()));
            return Either.left(FileContentUploadError.UPLOAD_FAILED);
        }
        return Either.right(fileContents.trigger(FileContentUploaded.from(content.getAtStorageSlotId(), content.getForFileId(), content.getOfSize())));
    }
}
