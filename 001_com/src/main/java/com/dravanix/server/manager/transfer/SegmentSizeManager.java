/*
 * Cuts file content into segments of 64 KiB blocks, at most 8 MiB (128 blocks) per segment, well
 * within the bound that the segment upload authorization allows for a segment.
 */
package com.dravanix.server.manager.transfer;

import org.springframework.stereotype.Component;

@Component("segmentSizeManager")
public class SegmentSizeManager implements ISegmentSizeManager {

    static final long BLOCK_SIZE_IN_BYTES = 64 * 1024L;

    static final long MAX_SEGMENT_SIZE_IN_BYTES = 128 * BLOCK_SIZE_IN_BYTES;

    @Override
    public long getMaxSegmentSize() {
        return MAX_SEGMENT_SIZE_IN_BYTES;
    }

    @Override
    public int calculateBlocksPerSegment(long contentLength, long maxSegmentSize) {
        if (contentLength < 0) {
            throw new IllegalArgumentException("Content length must not be negative, was " + contentLength);
        }
        if (maxSegmentSize < BLOCK_SIZE_IN_BYTES) {
            throw new IllegalArgumentException("Maximum segment size " + maxSegmentSize + " is smaller than one block of "
                    + BLOCK_SIZE_IN_BYTES + " bytes");
        }
        // Example: 100 bytes need 1 block, 200,000 bytes need 4, and a 1 GiB file is capped at 128.
        long blocksNeeded = Math.max(1, Math.ceilDiv(contentLength, BLOCK_SIZE_IN_BYTES));
        long blocksAllowed = maxSegmentSize / BLOCK_SIZE_IN_BYTES;
        return Math.toIntExact(Math.min(blocksNeeded, blocksAllowed));
    }
}
