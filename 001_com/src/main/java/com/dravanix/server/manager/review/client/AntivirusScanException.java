/*
 * A malware scanner could not scan a stream.
 */
package com.dravanix.server.manager.review.client;

public class AntivirusScanException extends Exception {

    public AntivirusScanException(String message, Throwable cause) {
        super(message, cause);
    }
}
