/*
 * Checked: thrown when a mail without files is to be sent through the REST API while the setting
 * dravanix.delivery.allow.no.files does not allow mails without files.
 */
package com.dravanix.server.rest.exception;

public class DeliveriesWithoutFilesDisallowedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeliveriesWithoutFilesDisallowedException(String message) {
        super(message);
    }
}
