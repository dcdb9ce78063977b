/*
 * Why a chunk of a file's content could not be uploaded. The code is what the
 * upload answers show, in the form of "unexpected.error": e.g. "invalid.file.id".
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.ErrorCode;

import java.util.Locale;

public enum FileContentChunkUploadError implements ErrorCode {
    INVALID_CHUNK_OFFSET, CALLING_WRONG_ENDPOINT_AS_FILE_IS_NOT_CHUNKED, FILE_COULD_NOT_BE_FOUND, UPLOAD_FAILED;

    @Override
    public String getErrorCode() {
        return name().toLowerCase(Locale.ROOT).replace('_', '.');
    }
}
