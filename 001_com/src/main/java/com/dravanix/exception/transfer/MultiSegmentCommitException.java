/*
 * Checked: several segments of one commit failed; carries each segment's failure.
 */
package com.dravanix.exception.transfer;

import java.util.List;

import lombok.Getter;

/**
 * Gathers the failures of several segments of one commit into one exception; with two failures the
 * message reads "2 segment(s) could not be committed: [first message, second message]".
 */
@Getter
public class MultiSegmentCommitException extends TransferException {

    private static final long serialVersionUID = 1L;

    private final List<SegmentCommitException> segmentCommitExceptions;

    public MultiSegmentCommitException(List<SegmentCommitException> segmentCommitExceptions) {
        super(segmentCommitExceptions.size() + " segment(s) could not be committed: "
                + segmentCommitExceptions.stream().map(Throwable::getMessage).toList());
        // List.copyOf keeps an unmodifiable snapshot, so later changes to the caller's list don't
        // show through the getter.
        this.segmentCommitExceptions = List.copyOf(segmentCommitExceptions);
    }
}
