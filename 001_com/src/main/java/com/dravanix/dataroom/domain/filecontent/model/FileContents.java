/*
 * The stored contents of the data room files: each event moves a content to its next state.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

import java.util.Optional;

public interface FileContents {

    FileContent trigger(FileContentEvent fileContentEvent);

    Optional<FileContent> findForFile(FileId fileId);
}
