/*
 * What a delivery share sends before it is sent: the message and the addresses of the
 * recipients.
 */
package com.dravanix.model;

import java.util.List;

public interface IDeliveryTemplate extends IEntity {

    IMessage getMessage();

    List<String> getRecipients();
}
