/*
 * Checked base of the storage failures: allocating, committing, reading, writing or deleting a
 * storage slot. Only its subclasses are thrown, so callers can tell the operations apart or catch
 * them all at once. It is an IOException, so the streaming paths that declare only IOException
 * pass storage failures on unchanged.
 */
package com.dravanix.storage.exception;

import java.io.IOException;

public abstract class StorageException extends IOException {

    private static final long serialVersionUID = 1L;

    protected StorageException(String message) {
        super(message);
    }

    protected StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
