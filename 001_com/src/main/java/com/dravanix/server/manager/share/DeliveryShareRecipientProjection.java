/*
 * One row of the batched lookup of the addresses delivery shares were sent to: the share's
 * database id and one recipient address.
 */
package com.dravanix.server.manager.share;

public interface DeliveryShareRecipientProjection {

    Long getDeliveryShareId();

    String getAddress();
}
