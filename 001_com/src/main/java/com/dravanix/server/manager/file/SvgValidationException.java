/*
 * Validation failure for an SVG file, always tagged with Reason.DANGEROUS_SVG.
 */
package com.dravanix.server.manager.file;

public class SvgValidationException extends StaticFileValidationException {

    public SvgValidationException(String message) {
        super(Reason.DANGEROUS_SVG, message);
    }
}
