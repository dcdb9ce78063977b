/*
 * Published when a download ticket's files were all downloaded: which ticket, and the
 * recipient's address and user uuid.
 */
package com.dravanix.server.event;

import com.dravanix.server.model.EventBaseData;

import java.util.UUID;

import lombok.Value;

@Value
public class DownloadFinishedServerEvent {

    EventBaseData baseData;
    String downloadTicketUuid;
    String recipientAddress;
    UUID recipientUuid;
}
