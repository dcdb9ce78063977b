/*
 * Why a file's content could not be uploaded in one piece. The code is what the
 * upload answers show, in the form of "unexpected.error": e.g. "invalid.file.id".
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.ErrorCode;

import java.util.Locale;

public enum FileContentUploadError implements ErrorCode {
    INVALID_FILE_ID, NO_AUTHENTICATED_USER_FOUND, FILE_COULD_NOT_BE_FOUND, DATAROOM_COULD_NOT_BE_FOUND,
    FILE_TOO_BIG_FOR_UNCHUNKED_E2EE_UPLOAD, CALLING_WRONG_ENDPOINT_AS_FILE_IS_CHUNKED, UPLOAD_FAILED;

    @Override
    public String getErrorCode() {
        return name().toLowerCase(Locale.ROOT).replace('_', '.');
    }
}
