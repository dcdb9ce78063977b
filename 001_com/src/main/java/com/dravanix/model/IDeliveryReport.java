/*
 * Delivery figures of one scope for a reporting period: senders, recipients, downloads,
 * deliveries, files and the total file size. A monthly report holds one of these per scope, and
 * a count of -1 marks a figure that is not available.
 */
package com.dravanix.model;

public interface IDeliveryReport {

    /**
     * The scope these figures were counted for.
     */
    int getScope();

    long getSenderCount();

    long getRecipientCount();

    long getDownloadsCount();

    long getDeliveryCount();

    long getFileCount();

    /**
     * Total size of the files in bytes.
     */
    long getFileSizeSum();
}
