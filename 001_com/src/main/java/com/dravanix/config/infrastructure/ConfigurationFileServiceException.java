/*
 * Raised when a file the server keeps in its config folder, such as its TLS keystore, cannot be
 * read or written, or its content cannot be used.
 */
package com.dravanix.config.infrastructure;

import java.io.Serial;

public class ConfigurationFileServiceException extends Exception {

    @Serial
    private static final long serialVersionUID = 6085273958315470121L;

    public ConfigurationFileServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
