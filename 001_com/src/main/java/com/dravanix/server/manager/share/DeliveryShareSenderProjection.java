/*
 * One row of the batched lookup of who sent delivery shares to a recipient: the share's database
 * id and the sender's address (the outside originator's where a partner system sent it).
 */
package com.dravanix.server.manager.share;

public interface DeliveryShareSenderProjection {

    Long getDeliveryShareId();

    String getAddress();
}
