/*
 * Publishes the server's own events (uploads and downloads finished, accounts created or to be
 * verified, PIP switched) to the listeners in the application context.
 */
package com.dravanix.server.manager.event;

public interface IServerEventPublisher {

    void publishEvent(Object event);
}
