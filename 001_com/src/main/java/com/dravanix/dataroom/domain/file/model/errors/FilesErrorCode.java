/*
 * Why a step on data room files failed.
 */
package com.dravanix.dataroom.domain.file.model.errors;

import com.dravanix.domain.commons.model.ErrorCode;

public enum FilesErrorCode implements ErrorCode {
    PARENT_DOES_NOT_EXIST;

    @Override
    public String getErrorCode() {
        return name();
    }
}
