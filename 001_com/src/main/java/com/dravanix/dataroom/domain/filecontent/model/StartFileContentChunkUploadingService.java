/*
 * Starts the upload of one chunk of a file's content, at the given offset.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.ChunkOffset;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

public interface StartFileContentChunkUploadingService {

    Either<FileContentChunkUploadError, UploadableFileContentChunk> startChunkUploading(FileId fileId, ChunkOffset chunkOffset, SecutransferUserId uploader);
}
