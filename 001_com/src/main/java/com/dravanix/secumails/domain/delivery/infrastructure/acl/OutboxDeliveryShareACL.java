/*
 * Adapts the outbox query to the application's IOutboxDeliveryShareACL port, wrapping each share.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.acl;

import com.dravanix.secumails.domain.delivery.application.IOutboxDeliveryShareACL;
import com.dravanix.secumails.domain.delivery.application.wrapper.DeliveryShareWrapper;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OutboxDeliveryShareACL implements IOutboxDeliveryShareACL {

    /**
     * The only collaborator, injected through the constructor Lombok generates for final fields.
     */
    private final OutboxDeliveryShareRepository outboxDeliveryShareRepository;

    @Override
    public Page<DeliveryShareWrapper> findAllByCreatedByAndStateLessThanAndSearchTerm(boolean notDownloadedOnly, String userUuid,
                                                                                      String searchTerm, Pageable pageable) {
        // Passes the flags, user and search term straight to the query, so a null search term and
        // a false notDownloadedOnly each switch off their filter; Page.map then wraps each share
        // of the page and keeps the paging figures.
        return outboxDeliveryShareRepository.findOutbox(notDownloadedOnly, userUuid, searchTerm, pageable).map(DeliveryShareWrapper::new);
    }
}
