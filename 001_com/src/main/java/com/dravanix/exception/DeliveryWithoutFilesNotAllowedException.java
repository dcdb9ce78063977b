/*
 * Checked: thrown when a delivery is committed without any file while the setting
 * dravanix.delivery.allow.no.files does not allow deliveries without files.
 */
package com.dravanix.exception;

public class DeliveryWithoutFilesNotAllowedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeliveryWithoutFilesNotAllowedException(String message) {
        super(message);
    }
}
