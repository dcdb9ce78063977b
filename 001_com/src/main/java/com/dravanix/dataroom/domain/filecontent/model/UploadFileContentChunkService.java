/*
 * Writes one chunk of a file's content into its storage slot, reading it from the stream.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import io.vavr.control.Either;

import java.io.InputStream;

public interface UploadFileContentChunkService {

    Either<FileContentChunkUploadError, UploadableFileContentChunk> uploadFileContent(UploadableFileContentChunk chunk, InputStream content);
}
