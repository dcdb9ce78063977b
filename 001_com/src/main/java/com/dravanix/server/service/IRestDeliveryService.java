/*
 * Deliveries through the (deprecated) REST delivery API: create a delivery share with an authorized
 * upload ticket, commit and send it once its files are uploaded, and commit the download of a
 * delivery by a REST client.
 */
package com.dravanix.server.service;

import com.dravanix.server.model.IDeliveryShare;

public interface IRestDeliveryService {

    IDeliveryShare createDeliveryAndAuthorizeUploadTicket(String subject, String message, int securityLevel, String recipients,
            int expirationPeriodDays, String clientIdentifier, String password) throws Exception;

    void commitDelivery(String deliveryShareUuid, String clientIdentifier) throws Exception;

    void commitDeliveryDownload(String deliveryShareUuid, String callingAgent) throws Exception;
}
