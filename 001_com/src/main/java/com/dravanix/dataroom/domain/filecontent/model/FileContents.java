/*
 * The stored contents of the data room files: each event moves a content to its next state.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

import java.util.Optional;

public interface FileContents {

    FileContent trigger(FileContentEvent fileContentEvent);

    Optional<FileContent> findForFile(FileId fileId);

    /**
     * The content as its review sees it: reviewable while its file is uploaded or intended for
     * sharing, orphaned otherwise; empty when no content is stored for the file.
     */
    Optional<FileContent> findForFileInReview(FileId fileId);
}
