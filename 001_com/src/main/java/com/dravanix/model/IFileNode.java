/*
 * A file in a share: its declared length, the bytes committed so far and the segments its
 * content is stored in.
 */
package com.dravanix.model;

import java.util.List;

public interface IFileNode extends INode, IAccessible {

    long getContentLength();

    long getBytesCommitted();

    /**
     * Number of segments bound to the file; once its upload is complete, the number it is split
     * into.
     */
    int getTotalSegments();

    void setBlocksPerSegment(int blocksPerSegment);

    List<ISegment> getSegments();

    /**
     * Binds an uploaded segment to the file and counts its bytes as committed.
     */
    void commitSegment(ISegment segment);
}
