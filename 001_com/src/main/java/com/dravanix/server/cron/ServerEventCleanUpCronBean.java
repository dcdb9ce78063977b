/*
 * Cleans up the server's event log of deliveries (DELIVERY_EVENT): the events of a delivery go
 * with the delivery, and this job removes those whose delivery no longer exists, in one
 * transaction.
 */
package com.dravanix.server.cron;

import com.dravanix.secumails.domain.download.infrastructure.DeliveryEventRepository;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@DisallowConcurrentExecution
public class ServerEventCleanUpCronBean extends AbstractExecuteInOneTransactionCronBean {

    private final DeliveryEventRepository deliveryEventRepository;
    private final IDeliveryRepository deliveryRepository;

    public ServerEventCleanUpCronBean(DeliveryEventRepository deliveryEventRepository, IDeliveryRepository deliveryRepository) {
        super(120);
        this.deliveryEventRepository = deliveryEventRepository;
        this.deliveryRepository = deliveryRepository;
    }

    @Override
    public void doExecuteInOneTransaction() {
        int deliveries = 0;
        int deletedEvents = 0;
        for (UUID deliveryUuid : deliveryEventRepository.findDistinctDeliveryUuids()) {
            if (!deliveryRepository.existsByUuid(deliveryUuid.toString())) {
                deletedEvents += deliveryEventRepository.deleteByDeliveryUuid(deliveryUuid);
                deliveries++;
            }
        }
        if (deletedEvents > 0) {
            log.info("Deleted #{} events of #{} deliveries that no longer exist", deletedEvents, deliveries);
        }
    }
}
