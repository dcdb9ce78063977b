/*
 * Unchecked: an uploaded static file, such as a SecuForm background or disclaimer image, was
 * rejected. The reason selects the message shown to the user, so every reason needs a message key
 * where the exception is answered.
 */
package com.dravanix.server.manager.file;

import lombok.Getter;

@Getter
public class StaticFileValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Why the file was rejected.
     */
    public enum Reason {
        /** An SVG with active content such as scripts or event handlers. */
        DANGEROUS_SVG,
        /** The file is larger than allowed. */
        FILE_TOO_LARGE,
        /** The file is no image of an accepted type. */
        INVALID_IMAGE_TYPE
    }

    private final Reason reason;

    public StaticFileValidationException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }
}
