/*
 * One delivery of a delivery share's message: to a local recipient, or forwarded to a recipient on
 * another server, who is then known only by address. It records who sent it, on whose behalf,
 * how far it has come and whether the recipient has taken it in.
 */
package com.dravanix.model;

import java.util.UUID;

public interface IDelivery extends IEntity, ICreationAware {

    /**
     * The local recipient, or null for a forwarded delivery.
     */
    IRecipient getRecipient();

    /**
     * The local recipient's address, or for a forwarded delivery the remote recipient's.
     */
    String getRecipientEmail();

    ISender getSender();

    /**
     * The party the delivery was sent for when it came in through a partner, otherwise the
     * sender.
     */
    ISender getOriginatorOrSender();

    IMessage getMessage();

    int getState();

    void setState(int state);

    int getSecurityLevel();

    String getLanguage();

    String getCreatedBy();

    /**
     * The sending server's uuid of this delivery, for deliveries exchanged with a peer.
     */
    UUID getRemoteDeliveryUuid();

    /**
     * When, from where and for which disclaimer text the recipient accepted the disclaimer, or
     * null before that.
     */
    String getDisclaimerInformation();

    DeliveryInteractionState getInteractionState();

    void markConsumed();

    /**
     * A delivery without a local recipient that goes to a remote recipient's address.
     */
    boolean isForwarded();

    boolean isSender(IRecipient recipient);

    /**
     * Whether the sender sent the delivery to himself.
     */
    boolean isSenderRecipient();
}
