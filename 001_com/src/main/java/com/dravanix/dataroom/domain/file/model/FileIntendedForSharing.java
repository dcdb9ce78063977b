/*
 * A data room file that is announced and waits for its content to be uploaded.
 */
package com.dravanix.dataroom.domain.file.model;

import com.dravanix.domain.commons.model.FileId;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileIntendedForSharing implements File {

    FileInformation fileInformation;

    @Override
    public FileId id() {
        return fileInformation.getId();
    }
}
