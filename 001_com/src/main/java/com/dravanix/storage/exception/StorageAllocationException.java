/*
 * Space for a storage slot could not be allocated. The reason says why; when the storage quota
 * would be exceeded the exception also carries the quota and the bytes already used, both -1
 * otherwise.
 */
package com.dravanix.storage.exception;

import lombok.Getter;

@Getter
public class StorageAllocationException extends StorageException {

    private static final long serialVersionUID = 1L;

    /**
     * Why the allocation failed.
     */
    public enum Reason {
        /** The storage back end is locked. */
        STORAGE_LOCKED,
        /** An object for the slot already exists. */
        SLOT_ALREADY_EXISTS,
        /** The back end could not tell whether the slot already exists. */
        SLOT_CHECK_FAILED,
        /** The requested bytes would exceed the storage quota. */
        QUOTA_EXCEEDED
    }

    private final Reason reason;

    private final long quotaInBytes;

    private final long usedBytes;

    public StorageAllocationException(Reason reason, String message) {
        this(reason, message, -1, -1);
    }

    public StorageAllocationException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
        this.quotaInBytes = -1;
        this.usedBytes = -1;
    }

    public StorageAllocationException(Reason reason, String message, long quotaInBytes, long usedBytes) {
        super(message);
        this.reason = reason;
        this.quotaInBytes = quotaInBytes;
        this.usedBytes = usedBytes;
    }
}
