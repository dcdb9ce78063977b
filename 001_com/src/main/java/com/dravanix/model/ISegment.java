/*
 * A piece of a file's content as it is transferred and stored: its position in the file, its
 * length, the storage slot that holds it and the hash it was transferred with.
 */
package com.dravanix.model;

public interface ISegment extends IEntity {

    /**
     * Uuid of the file node the segment belongs to.
     */
    String getDeliverableUuid();

    int getSegmentIndex();

    long getContentLength();

    String getStorageSlotUuid();

    String getTransferHash();
}
