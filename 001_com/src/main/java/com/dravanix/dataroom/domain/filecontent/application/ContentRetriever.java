/*
 * Reads files and folders below a parent through the Files and Folders repositories, always asking
 * for unpaged results so every match comes back in one call. Only files in the
 * shared-and-accessible state and only folders whose isAvailable holds are returned.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.dataroom.domain.folder.model.FolderId;
import com.dravanix.dataroom.domain.folder.model.Folders;
import com.dravanix.domain.commons.model.FileId;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Pageable;

@AllArgsConstructor
public class ContentRetriever {

    private final Files files;
    private final Folders folders;

    /**
     * Queries each folder id in turn and appends the results in input order to a mutable
     * LinkedList. An empty id collection yields an empty list.
     */
    public Collection<File> getAllSharedAndAccessibleFiles(Collection<FolderId> folderIds) {
        return folderIds.stream()
            .flatMap(id -> files.findPageForParentInStateSharedAndAccessible(id, Pageable.unpaged()).stream())
            .collect(Collectors.toCollection(LinkedList::new));
    }

    public Collection<File> getAllSharedAndAccessibleFiles(ParentId parentId) {
        // Returns the unmodifiable list produced by Stream.toList.
        return files.findPageForParentInStateSharedAndAccessible(parentId, Pageable.unpaged()).stream().toList();
    }

    public Collection<Folder> getAllAvailableFolders(UUID parentId) {
        return folders
            .findPageByParent(parentId, Pageable.unpaged()).stream()
            .filter(Folder::isAvailable)
            .toList();
    }

    public Optional<File> getFile(FileId fileId) {
        return files.findById(fileId);
    }

}
