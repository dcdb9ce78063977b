/*
 * Unchecked: the folder an upload ticket should target, or the share it belongs to, doesn't
 * exist on the server.
 */
package com.dravanix.exception;

public class UploadTargetNotExistException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UploadTargetNotExistException(String message) {
        super(message);
    }
}
