/*
 * A storage slot could not be deleted, because the back end is locked or could not check the
 * slot's existence.
 */
package com.dravanix.storage.exception;

public class StorageDeleteException extends StorageException {

    private static final long serialVersionUID = 1L;

    public StorageDeleteException(String message) {
        super(message);
    }

    public StorageDeleteException(String message, Throwable cause) {
        super(message, cause);
    }
}
