/*
 * Publishes domain events, the facts the domain reports about itself.
 */
package com.dravanix.domain.commons.infrastructure;

public interface DomainEventPublisher {

    void publish(Object event);
}
