/*
 * A data room file that is reviewed and shared with the members of its parent.
 */
package com.dravanix.dataroom.domain.file.model;

import com.dravanix.domain.commons.model.FileId;

import lombok.Value;

@Value(staticConstructor = "from")
public class AccessibleFile implements File {

    FileInformation fileInformation;

    @Override
    public FileId id() {
        return fileInformation.getId();
    }
}
