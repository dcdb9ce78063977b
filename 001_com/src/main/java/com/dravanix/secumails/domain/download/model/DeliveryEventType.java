/*
 * What happened to a delivery, as recorded in its event log: its files were downloaded, or the
 * delivery was consumed by its recipient.
 */
package com.dravanix.secumails.domain.download.model;

public enum DeliveryEventType {
    DOWNLOADED,
    CONSUMED
}
