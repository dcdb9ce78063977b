/*
 * Writes each domain event to its own logger, which the logging configuration routes to the
 * securoom events log, and hands it on to the application's event listeners.
 */
package com.dravanix.domain.commons.infrastructure;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Log4j2
@RequiredArgsConstructor
public class LoggingDomainEventPublisher implements DomainEventPublisher {

    private final ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void publish(Object event) {
        log.info("{}", event);
        applicationEventPublisher.publishEvent(event);
    }
}
