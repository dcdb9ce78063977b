/*
 * Wraps a storage client disconnect as a StorageException, keeping both the message and the
 * underlying cause.
 */
package com.dravanix.storage.exception;

public class StorageClientDisconnectedException extends StorageException {

  private static final long serialVersionUID = 4291860315620574133L;

  public StorageClientDisconnectedException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
