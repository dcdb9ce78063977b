/*
 * Why the storage domain does not expect an upload.
 */
package com.dravanix.storage.upload;

import com.dravanix.domain.commons.model.ErrorCode;

public enum InitiateUploadError implements ErrorCode {
    NOT_ENOUGH_STORAGE;

    @Override
    public String getErrorCode() {
        return name();
    }
}
