/*
 * The outbox's view of the delivery shares: a page of the shares a user created, optionally only
 * those with a delivery not downloaded yet, and matching a (LIKE-escaped) recipient or subject term.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.secumails.domain.delivery.application.wrapper.DeliveryShareWrapper;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IOutboxDeliveryShareACL {

    Page<DeliveryShareWrapper> findAllByCreatedByAndStateLessThanAndSearchTerm(boolean notDownloadedOnly, String userUuid,
                                                                               String searchTerm, Pageable pageable);
}
