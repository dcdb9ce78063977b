/*
 * A read-only summary of a share for notifications and views: the share itself, its formatted
 * creation date, its size, how many files it holds and its top-level nodes.
 */
package com.dravanix.info;

import com.dravanix.model.INode;
import com.dravanix.model.IShare;

import java.util.List;

public interface IShareInfo {

    IShare getShare();

    /**
     * The share's creation date, already formatted for display.
     */
    String getCreatedDateStringRepresentation();

    /**
     * Sum of the content lengths of the share's files, in bytes.
     */
    long getTotalSize();

    /**
     * Number of files in the share, or -1 when they were not counted.
     */
    long getFileCount();

    /**
     * The nodes directly below the share.
     */
    List<? extends INode> getChildren();
}
