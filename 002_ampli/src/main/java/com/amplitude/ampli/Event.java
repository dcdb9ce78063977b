/*
 * Base of the tracking plan's events: an event type and the properties set through the event's
 * builder.
 */
package com.amplitude.ampli;

import java.util.Map;

public class Event {

    private final String eventType;
    private final Map<String, Object> eventProperties;

    public Event(String eventType, Map<String, Object> eventProperties) {
        this.eventType = eventType;
        this.eventProperties = eventProperties;
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, Object> getEventProperties() {
        return eventProperties;
    }
}
