/*
 * A storage slot could not be read, because the back end is locked, the slot is missing or not
 * committed, or its content could not be streamed.
 */
package com.dravanix.storage.exception;

public class StorageReadException extends StorageException {

    private static final long serialVersionUID = 1L;

    public StorageReadException(String message) {
        super(message);
    }

    public StorageReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
