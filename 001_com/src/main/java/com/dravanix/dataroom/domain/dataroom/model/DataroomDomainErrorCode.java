/*
 * Why a step on a data room failed.
 */
package com.dravanix.dataroom.domain.dataroom.model;

import com.dravanix.domain.commons.model.ErrorCode;

public enum DataroomDomainErrorCode implements ErrorCode {
    DATAROOM_DOES_NOT_EXIST;

    @Override
    public String getErrorCode() {
        return name();
    }
}
