/*
 * What the file content repository shares about file nodes: a data room file's content is held by
 * one file node that carries the file's id.
 */
package com.dravanix.dataroom.domain.filecontent.infrastructure;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.time.Instant;
import java.util.Optional;

public abstract class BaseFileContentDatabaseRepository {

    protected Optional<FileNode> retrieveCorrespondingFileNode(IFileNodeRepository fileNodeRepository, FileId fileId) {
        return fileNodeRepository.findTopByFileIdOrderByIdDesc(fileId.getId());
    }

    /**
     * A node named after the file, of its size, created by the sharer when the slot was allocated.
     */
    protected FileNode createCorrespondingFileNode(FileId forFileId, FileSize fileSize, SecutransferUserId sharerId, FileId fileId,
                                                   Instant when) {
        FileNode node = new FileNode(forFileId.toString(), fileSize.getSizeInByte(), when.toEpochMilli());
        node.setFileId(fileId.getId());
        node.setCreatedBy(sharerId.getId().toString());
        node.setCreatedDate(when.toEpochMilli());
        return node;
    }
}
