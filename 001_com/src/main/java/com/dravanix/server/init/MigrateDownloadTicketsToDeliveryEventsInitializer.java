/*
 * Backfills a DOWNLOADED, LOCAL-origin DELIVERY_EVENT row for each download ticket that has a
 * delivery UUID, a recipient, a commit date and STATE >= 30, and that no event references yet.
 * doInit pages through DOWNLOADTICKET by ascending ID, fetching up to BATCH_SIZE qualifying IDs
 * after the last one seen. Each batch goes to migrateBatch, which inserts its events with one
 * INSERT ... SELECT. The loop stops when a query comes back empty, and progress is logged after
 * each batch.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Creates {@code DELIVERY_EVENT} records with eventType {@code DOWNLOADED} for existing
 * download tickets that don't have such a record yet.
 */
@Order(30)
@Component
@Log4j2
public class MigrateDownloadTicketsToDeliveryEventsInitializer extends BaseOneTimeStartupInitializer {

    static final String CONFIG_KEY = "dravanix.init.migrate.download.tickets.to.delivery.events";

    private static final int BATCH_SIZE = 1000;

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public MigrateDownloadTicketsToDeliveryEventsInitializer(LoadConfig loadConfig, StoreConfig storeConfig, NamedParameterJdbcTemplate jdbcTemplate) {
        super(loadConfig, storeConfig, CONFIG_KEY);
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    protected void doInit() throws IOException {
        var sw = StopWatch.createStarted();

        log.info("Starting migration of DownloadTicket records to DELIVERY_EVENT ...");

        long totalMigrated = 0;
        // Zero as the starting point lets the ID > afterId filter admit every positive ticket ID
        // on the first query.
        long lastSeenId = 0;

        while (true) {
            var batch = findUnmigratedBatchIds(lastSeenId);
            if (batch.isEmpty()) {
                break;
            }

            // Sums the rows the database reports as inserted; tickets dropped by the USER join or
            // skipped by INSERT IGNORE add nothing.
            totalMigrated += migrateBatch(batch);
            // Moving past the batch's largest ID guarantees progress: a ticket whose RECIPIENT_ID
            // has no USER row passes the selection but never gets an event, so re-querying from
            // the same point would return it indefinitely.
            lastSeenId = batch.getLast();

            log.info("Migrated {} records so far (last ticket ID: {})", totalMigrated, lastSeenId);
        }

        sw.stop();
        log.info("Migration complete: {} DownloadTicket records migrated to DELIVERY_EVENT in {} ms", totalMigrated, sw.getTime());
    }

    private List<Long> findUnmigratedBatchIds(long afterId) {
        // A ticket counts as migrated once any DELIVERY_EVENT, of any type, carries its UUID in
        // DOWNLOAD_TICKET_UUID, so a rerun only picks up tickets left over.
        return jdbcTemplate.queryForList("""
                SELECT dt.ID FROM DOWNLOADTICKET dt
                WHERE dt.DELIVERYUUID IS NOT NULL
                  AND dt.STATE >= 30
                  AND dt.COMMITDATE IS NOT NULL
                  AND dt.RECIPIENT_ID IS NOT NULL
                  AND dt.ID > :afterId
                  AND NOT EXISTS (
                    SELECT 1 FROM DELIVERY_EVENT de
                    WHERE de.DOWNLOAD_TICKET_UUID = dt.UUID
                  )
                ORDER BY dt.ID
                LIMIT :limit
                """,
                Map.of("afterId", afterId, "limit", BATCH_SIZE),
                Long.class);
    }

    private int migrateBatch(List<Long> ticketIds) {
        // Unlike the selection, this insert has no NOT EXISTS guard, so duplicates are left to the
        // selection filter and INSERT IGNORE. dt.UUID is stored in DOWNLOAD_TICKET_UUID as is,
        // without UUID_TO_BIN, which is the form the selection's NOT EXISTS compares against.
        // HAPPENED_AT is COMMITDATE in epoch milliseconds.
        return jdbcTemplate.update("""
                INSERT IGNORE INTO DELIVERY_EVENT (UUID, DELIVERY_UUID, EVENT_TYPE, HAPPENED_AT,
                                            USER_UUID, USER_EMAIL, ORIGIN, ORIGIN_URL,
                                            DOWNLOAD_TICKET_UUID)
                SELECT UUID_TO_BIN(UUID()),
                       UUID_TO_BIN(dt.DELIVERYUUID),
                       'DOWNLOADED',
                       UNIX_TIMESTAMP(dt.COMMITDATE) * 1000,
                       UUID_TO_BIN(u.UUID),
                       u.ADDRESS,
                       'LOCAL',
                       '',
                       dt.UUID
                FROM DOWNLOADTICKET dt
                JOIN USER u ON u.ID = dt.RECIPIENT_ID
                WHERE dt.ID IN (:ticketIds)
                """,
                Map.of("ticketIds", ticketIds));
    }
}
