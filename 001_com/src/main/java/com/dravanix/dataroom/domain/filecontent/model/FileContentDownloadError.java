/*
 * Why a file's content could not be downloaded; CLIENT_DISCONNECTED when the client went away. The code is what REST answers show.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.ErrorCode;

public enum FileContentDownloadError implements ErrorCode {
    CLIENT_DISCONNECTED, NOT_DOWNLOADABLE, ACCESS_DENIED, READ_FAILED;

    @Override
    public String getErrorCode() {
        return name();
    }
}
