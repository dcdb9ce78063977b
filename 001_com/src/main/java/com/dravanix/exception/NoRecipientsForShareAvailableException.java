/*
 * Checked: thrown when a delivery share is to be sent but no recipient was given for it. Carries
 * the uuid of the share.
 */
package com.dravanix.exception;

import lombok.Getter;

@Getter
public class NoRecipientsForShareAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String deliveryShareUuid;

    public NoRecipientsForShareAvailableException(String deliveryShareUuid) {
        super("No recipients available for delivery share [" + deliveryShareUuid + "]");
        this.deliveryShareUuid = deliveryShareUuid;
    }
}
