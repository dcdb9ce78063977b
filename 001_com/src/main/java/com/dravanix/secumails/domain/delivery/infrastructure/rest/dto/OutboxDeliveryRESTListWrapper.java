/*
 * Response of the outbox list: the page's deliveries and its paging figures.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest.dto;

import com.dravanix.secumails.domain.delivery.application.dto.delivery.OutboxDeliveryToDisplay;

import java.util.List;

public record OutboxDeliveryRESTListWrapper(List<OutboxDeliveryToDisplay> deliveries, PageREST page) {
}
