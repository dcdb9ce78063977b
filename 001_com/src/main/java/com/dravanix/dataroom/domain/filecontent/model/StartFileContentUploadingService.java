/*
 * Starts the upload of a file's content by the user who shared the file.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

public interface StartFileContentUploadingService {

    Either<FileContentUploadError, UploadableFileContent> startFileContentUploading(FileId fileId, SecutransferUserId uploader);
}
