/*
 * Hands each server event to Spring's application event publisher, so @EventListener methods
 * receive it synchronously on the publishing thread.
 */
package com.dravanix.server.manager.event;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Log4j2
@RequiredArgsConstructor
public class ServerEventPublisher implements IServerEventPublisher {

    private final ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void publishEvent(Object event) {
        log.debug("Publishing server event {}", event.getClass().getSimpleName());
        applicationEventPublisher.publishEvent(event);
    }
}
