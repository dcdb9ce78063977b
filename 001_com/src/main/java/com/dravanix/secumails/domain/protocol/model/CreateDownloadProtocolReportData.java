/*
 * Reads the download protocol from the delivery event log: one row per download of a delivery, with
 * who downloaded, when, from where, and the delivery's sender and subject, newest first; optionally
 * only downloads by the given e-mail addresses.
 */
package com.dravanix.secumails.domain.protocol.model;

import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.secumails.domain.download.model.Origin;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.SliceImpl;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each row is built in the query itself through the record's constructor, so the order and types
 * of the SELECT list must match the record's components.
 */
@Component
public class CreateDownloadProtocolReportData {

    /**
     * happenedAt keeps the event's time as stored; senderAddress is the originator's address when
     * the delivery has one, else the sender's.
     */
    public record DownloadProtocolRow(long happenedAt, String userEmail, String senderAddress, String subject, Origin origin) {
    }

    /**
     * The LEFT JOINs keep a download whose delivery has no originator, sender or message, and its
     * columns come back null. UUID_TO_BIN turns the delivery's uuid into the binary form that
     * e.deliveryUuid is compared in. The text ends inside the WHERE clause so that the e-mail
     * filter and the ORDER BY can be appended.
     */
    private static final String QUERY = """
            SELECT new com.dravanix.secumails.domain.protocol.model.CreateDownloadProtocolReportData$DownloadProtocolRow(
              e.happenedAt, e.userEmail, COALESCE(originator.address, sender.address), msg.subject, e.origin)
            FROM DeliveryEventDatabaseEntity e, Delivery d
            LEFT JOIN d.originator originator LEFT JOIN d.sender sender LEFT JOIN d.message msg
            WHERE e.deliveryUuid = function('UUID_TO_BIN', d.uuid) AND e.eventType = :eventType
            """;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The query asks for one row more than the page size, so it can tell whether another page
     * follows without a count query. For example, with page size 50 and offset 100 it asks for up
     * to 51 rows from the 101st on. If 51 come back, the last one is dropped and hasNext is true.
     */
    @Transactional(readOnly = true)
    public Slice<DownloadProtocolRow> findDownloads(List<String> userEmails, Pageable pageable) {
        // Null and an empty list both mean downloads by any user.
        boolean filtered = userEmails != null && !userEmails.isEmpty();
        // Ordering by e.uuid after the time keeps the page boundaries fixed when several downloads
        // share one time.
        var query = entityManager.createQuery(QUERY + (filtered ? " AND e.userEmail IN :emails" : "")
                        + " ORDER BY e.happenedAt DESC, e.uuid", DownloadProtocolRow.class)
                .setParameter("eventType", DeliveryEventType.DOWNLOADED)
                .setFirstResult((int) pageable.getOffset())
                .setMaxResults(pageable.getPageSize() + 1);
        // The parameter is bound only when the IN clause was appended, since JPA refuses to bind a
        // parameter that the query does not name.
        if (filtered) {
            query.setParameter("emails", userEmails);
        }
        // The rows are copied into a list that can be changed, since the extra row is removed from
        // it below.
        List<DownloadProtocolRow> rows = new ArrayList<>(query.getResultList());
        boolean hasNext = rows.size() > pageable.getPageSize();
        if (hasNext) {
            rows.removeLast();
        }
        return new SliceImpl<>(rows, pageable, hasNext);
    }
}
