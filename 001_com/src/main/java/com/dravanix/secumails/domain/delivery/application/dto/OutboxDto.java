/*
 * One outbox page: the deliveries to show and the paging figures of the share query.
 */
package com.dravanix.secumails.domain.delivery.application.dto;

import com.dravanix.secumails.domain.delivery.application.dto.delivery.OutboxDeliveryToDisplay;

import java.util.List;

public record OutboxDto(List<OutboxDeliveryToDisplay> deliveries, PageDto page) {
}
