/*
 * Published when an upload ticket finished: a readable message, the kind of event, who did it
 * from where, and the upload ticket.
 */
package com.dravanix.server.event;

import com.dravanix.model.Event;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.model.EventBaseData;

import lombok.Value;

@Value
public class UploadServerEvent {

    String message;
    Event event;
    EventBaseData baseData;
    IUploadTicket uploadTicket;
}
