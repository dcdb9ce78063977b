/*
 * Decides how a file's content is cut into segments for its transfer: segments are whole numbers
 * of fixed-size blocks and never larger than the maximum segment size.
 */
package com.dravanix.server.manager.transfer;

public interface ISegmentSizeManager {

    /**
     * The largest segment, in bytes.
     */
    long getMaxSegmentSize();

    /**
     * Number of blocks in each segment of a file of the given length, at least one: as many as the
     * file needs, but no more than fit into a segment of the given maximum size.
     *
     * @throws IllegalArgumentException for a negative length, or a maximum smaller than one block
     */
    int calculateBlocksPerSegment(long contentLength, long maxSegmentSize);
}
