/*
 * A storage slot could not be written, because the back end is locked or the object could not
 * be stored or copied.
 */
package com.dravanix.storage.exception;

public class StorageWriteException extends StorageException {

    private static final long serialVersionUID = 1L;

    public StorageWriteException(String message) {
        super(message);
    }

    public StorageWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
