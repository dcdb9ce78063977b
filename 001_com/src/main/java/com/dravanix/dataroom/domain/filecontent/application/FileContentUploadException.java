/*
 * An upload of file content that failed with a known error; its code is what the client is told.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.domain.commons.model.ErrorCode;

import lombok.Getter;

@Getter
public class FileContentUploadException extends RuntimeException {

    private final transient ErrorCode error;

    public FileContentUploadException(ErrorCode error) {
        this(error, null);
    }

    public FileContentUploadException(ErrorCode error, Throwable cause) {
        super(error.getErrorCode(), cause);
        this.error = error;
    }
}
