/*
 * Inbox forwarding of a delivery that is being sent: gets the share, its sender, its message and
 * the deliveries just created for the recipients, before their states are raised and before anyone
 * is notified. An optional module: the delivery manager injects it as an Optional and sends
 * without forwarding when no bean implements it.
 */
package com.dravanix.secumails.domain.inboxforwarding.model;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IMessage;
import com.dravanix.model.ISender;
import com.dravanix.server.model.IDeliveryShare;

import java.util.Set;

public interface ForwardingDelivery {

    void forward(IDeliveryShare deliveryShare, ISender sender, IMessage message, Set<IDelivery> deliveries);
}
