/*
 * Checked: one segment of a transfer could not be committed, because its storage slot failed or
 * its transfer hash didn't match. Names the deliverable, the segment index and the segment uuid.
 */
package com.dravanix.exception.transfer;

import lombok.Getter;

@Getter
public class SegmentCommitException extends TransferException {

    private static final long serialVersionUID = 1L;

    private final String deliverableUuid;
    private final int segmentIndex;
    private final String segmentUuid;

    public SegmentCommitException(String message, String deliverableUuid, int segmentIndex, String segmentUuid) {
        super(message);
        this.deliverableUuid = deliverableUuid;
        this.segmentIndex = segmentIndex;
        this.segmentUuid = segmentUuid;
    }

    public SegmentCommitException(String message, Throwable cause, String deliverableUuid, int segmentIndex, String segmentUuid) {
        super(message, cause);
        this.deliverableUuid = deliverableUuid;
        this.segmentIndex = segmentIndex;
        this.segmentUuid = segmentUuid;
    }
}
