/*
 * Response of the outbox detail: one delivery.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest.dto;

import com.dravanix.secumails.domain.delivery.application.dto.delivery.OutboxDeliveryToDisplay;

public record OutboxDeliveryRESTWrapper(OutboxDeliveryToDisplay delivery) {
}
