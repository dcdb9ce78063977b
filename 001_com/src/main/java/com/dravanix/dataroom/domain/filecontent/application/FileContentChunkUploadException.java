/*
 * An upload of a chunk of file content that failed with a known chunk error.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.filecontent.model.FileContentChunkUploadError;

public class FileContentChunkUploadException extends FileContentUploadException {

    public FileContentChunkUploadException(FileContentChunkUploadError error) {
        super(error);
    }

    public FileContentChunkUploadException(FileContentChunkUploadError error, Throwable cause) {
        super(error, cause);
    }
}
