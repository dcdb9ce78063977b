/*
 * Unchecked wrapper pairing a report failure message with its cause.
 */
package com.dravanix.server.manager.report;

public class ReportGenerationException extends RuntimeException {

    public ReportGenerationException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
