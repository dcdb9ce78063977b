/*
 * A server event that needs nothing beyond its readable message, its kind, and who did it from
 * where.
 */
package com.dravanix.server.event;

import com.dravanix.model.Event;
import com.dravanix.server.model.EventBaseData;

import lombok.Value;

@Value
public class DefaultServerEvent {

    String message;
    Event event;
    EventBaseData baseData;
}
