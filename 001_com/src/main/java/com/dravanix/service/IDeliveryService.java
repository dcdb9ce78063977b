/*
 * Contract for delivering a share under a process ticket, marking a delivery as read, and
 * recording disclaimer acceptance. It also covers sending notifications and looking up deliveries
 * or their security level from a delivery share uuid combined with a user.
 */
package com.dravanix.service;

import com.dravanix.model.IUser;

import java.util.Date;

public interface IDeliveryService extends IService {

    void deliver(String deliveryShareUuid, String processTicketUuid) throws Exception;

    void markDeliveryRead(String deliveryUuid, boolean disableAutoMarkDeliveryReadOnSecuRoomOpen);

    void attachDisclaimerInformationToDelivery(
            String deliveryUuid,
            Date dateOfAcceptance,
            String recipientEmail,
            String ipAddress);

    /**
     * Sends a delivery notification.
     * @param deliveryUuid the delivery uuid
     */
    void sendDeliveryNotification(String deliveryUuid) throws Exception;

    /**
     * Lookups by share return a DeliveryReference, so callers get only the uuid and the recipient
     * flag, not the delivery itself.
     */
    DeliveryReference findDeliveryFromShareByLoggedInUser(String deliveryShareUuid);

    DeliveryReference findDeliveryByDeliveryShareUuidAndRecipient(final String deliveryShareUuid, final IUser userInfoDTO);

    /**
     * Unlike the method above, this one matches the user as either recipient or sender and yields
     * only the uuid.
     */
    String findDeliveryUuidByDeliveryShareUuidAndRecipientOrSender(
            String deliveryShareUuid,
            IUser userInfoDTO);

    int findSecurityLevelOfDeliveryShare(String deliveryShareUuid);
}
