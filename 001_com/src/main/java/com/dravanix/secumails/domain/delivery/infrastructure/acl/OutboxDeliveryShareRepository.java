/*
 * The outbox query: delivery shares a user created (submit shares excepted, they are received),
 * optionally only those with a delivery below the consumed state (20), and optionally only those
 * whose subject or recipient address contains the search term (escaped with a backslash, the LIKE escape
 * character MariaDB uses by default).
 */
package com.dravanix.secumails.domain.delivery.infrastructure.acl;

import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.IDeliveryShare;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

public interface OutboxDeliveryShareRepository extends Repository<DeliveryShare, Long> {

    String WHERE = " where share.createdBy = :userUuid and type(share) <> SubmitShare"
            + " and (:notDownloadedOnly = false or exists (select d from DeliveryShare o join o.deliveries d"
            + " where o = share and d.state < 20 and (d.recipient is not null or d.remoteRecipientEmail is not null)))"
            + " and (:searchTerm is null or exists (select d from DeliveryShare o join o.deliveries d"
            + " left join d.message m left join d.recipient r where o = share"
            + " and (lower(m.subject) like lower(concat('%', :searchTerm, '%'))"
            + " or lower(r.address) like lower(concat('%', :searchTerm, '%'))"
            + " or lower(d.remoteRecipientEmail) like lower(concat('%', :searchTerm, '%')))))";

    @Query(value = "select share from DeliveryShare share" + WHERE, countQuery = "select count(share) from DeliveryShare share" + WHERE)
    Page<IDeliveryShare> findOutbox(boolean notDownloadedOnly, String userUuid, String searchTerm, Pageable pageable);
}
