/*
 * The folders of the data rooms.
 */
package com.dravanix.dataroom.domain.folder.model;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface Folders {

    /**
     * The folders directly below the parent (a data room or folder uuid).
     */
    Page<Folder> findPageByParent(UUID parentId, Pageable pageable);

    /**
     * Empty for an unknown or deleted folder.
     */
    Optional<Folder> findById(FolderId folderId);
}
