/*
 * The files of the data rooms.
 */
package com.dravanix.dataroom.domain.file.model;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.folder.model.FolderId;
import com.dravanix.domain.commons.model.FileId;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface Files {

    /**
     * Empty for an unknown or deleted file.
     */
    Optional<File> findById(FileId fileId);

    /**
     * The files directly below the parent that are shared and accessible to their members.
     */
    Page<File> findPageForParentInStateSharedAndAccessible(ParentId parentId, Pageable pageable);

    Page<File> findPageForParentInStateSharedAndAccessible(FolderId folderId, Pageable pageable);

    List<File> findAllFilesToBeReviewed(ReviewResult reviewResult);

    /**
     * An accepted file becomes accessible, a blocked one is deleted.
     */
    void completeReview(FileId fileId, ReviewResult reviewResult);
}
