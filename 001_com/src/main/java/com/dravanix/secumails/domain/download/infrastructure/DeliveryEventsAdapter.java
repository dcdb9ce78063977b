/*
 * Keeps the delivery event log in the DELIVERY_EVENT table (time as epoch milliseconds).
 */
package com.dravanix.secumails.domain.download.infrastructure;

import com.dravanix.secumails.domain.download.model.DeliveryEvent;
import com.dravanix.secumails.domain.download.model.DeliveryEvents;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class DeliveryEventsAdapter implements DeliveryEvents {

    private final DeliveryEventRepository deliveryEventRepository;

    @Override
    @Transactional
    public void add(DeliveryEvent event) {
        // Copies the domain event field by field into a new row. The time becomes epoch
        // milliseconds, and the download ticket uuid is null because no ticket is recorded on this
        // path.
        deliveryEventRepository.save(new DeliveryEventDatabaseEntity(event.uuid(), event.deliveryUuid(), event.type(),
                event.happenedAt().toEpochMilli(), event.userUuid(), event.userEmail(), event.origin(), event.originUrl(), null));
    }

    @Override
    @Transactional
    public long deleteByDeliveryUuid(UUID deliveryUuid) {
        // The repository's int count of deleted rows is widened to long. The transaction opened
        // here is the one the modifying query needs.
        return deliveryEventRepository.deleteByDeliveryUuid(deliveryUuid);
    }
}
