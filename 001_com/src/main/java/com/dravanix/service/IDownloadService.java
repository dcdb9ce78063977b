/*
 * Contract for starting the download of a delivery: a new download ticket is created for the
 * delivery and the calling client, and its uuid is handed back.
 */
package com.dravanix.service;

import com.dravanix.exception.DownloadException;
import com.dravanix.exception.transfer.ReviewNotYetFinishedException;

import jakarta.servlet.http.HttpSession;

public interface IDownloadService extends IService {

    /**
     * The uuid of a new ticket holding the delivery's files. The session (may be null) carries
     * what the visitor has proven for the delivery, such as its password.
     */
    String createDownloadTicketForDelivery(String deliveryUuid, String clientIpAddress, HttpSession session)
            throws DownloadException, ReviewNotYetFinishedException;
}
