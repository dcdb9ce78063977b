/*
 * A data room file whose content is uploaded and waits for its review.
 */
package com.dravanix.dataroom.domain.file.model;

import com.dravanix.domain.commons.model.FileId;

import lombok.Value;

@Value(staticConstructor = "from")
public class UploadedFile implements File {

    FileInformation fileInformation;

    @Override
    public FileId id() {
        return fileInformation.getId();
    }
}
