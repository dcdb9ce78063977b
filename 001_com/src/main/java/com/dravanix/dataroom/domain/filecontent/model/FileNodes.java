/*
 * The file nodes that hold the stored content of data room files, one node with one segment per
 * file.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;
import com.dravanix.server.model.FileNode;

import java.util.Optional;

public interface FileNodes {

    Optional<FileNode> retrieveCorrespondingFileNode(FileId fileId);

    /**
     * The node with its segment attached, so that its content can be read for the review.
     */
    Optional<FileNode> retrieveFileNodeWithSegmentForReview(FileId fileId);
}
