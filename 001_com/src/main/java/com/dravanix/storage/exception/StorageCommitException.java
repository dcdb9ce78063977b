/*
 * A storage slot could not be committed: its uploaded content is missing, the back end is
 * locked, or the temporary object could not be moved to its final name.
 */
package com.dravanix.storage.exception;

public class StorageCommitException extends StorageException {

    private static final long serialVersionUID = 1L;

    public StorageCommitException(String message) {
        super(message);
    }

    public StorageCommitException(String message, Throwable cause) {
        super(message, cause);
    }
}
