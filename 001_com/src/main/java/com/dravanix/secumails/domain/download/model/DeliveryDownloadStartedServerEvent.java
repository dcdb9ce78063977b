/*
 * Published when a download of a delivery starts and the download protocol is enabled: which
 * ticket, who downloads (user uuid and address), who sent the delivery (uuid and address), its
 * subject and the names of the files on the ticket.
 */
package com.dravanix.secumails.domain.download.model;

import com.dravanix.server.model.EventBaseData;

import java.util.List;

import lombok.Value;

@Value
public class DeliveryDownloadStartedServerEvent {

    EventBaseData baseData;
    String downloadTicketUuid;
    String downloadUserUuid;
    String downloadUserEmail;
    String senderUserEmail;
    String senderUuid;
    String subject;
    List<String> fileNames;
}
