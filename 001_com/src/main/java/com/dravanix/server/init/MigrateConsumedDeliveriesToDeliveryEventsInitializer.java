/*
 * Backfills a CONSUMED, LOCAL-origin DELIVERY_EVENT row for every delivery that is in interaction
 * state CONSUMED, has a recipient and has no such event yet. doInit walks the DELIVERY table in
 * ascending ID order. On each pass it asks findUnmigratedBatchIds for up to BATCH_SIZE candidate
 * IDs after the last one seen, then hands that batch to migrateBatch, which inserts the events
 * with a single INSERT ... SELECT. The loop ends when a query returns no IDs, and the running
 * count and last ID are logged after each batch.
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
 * Creates {@code DELIVERY_EVENT} records with eventType {@code CONSUMED} for existing
 * consumed deliveries that don't have such a record yet.
 */
@Order(31)
@Component
@Log4j2
public class MigrateConsumedDeliveriesToDeliveryEventsInitializer extends BaseOneTimeStartupInitializer {

    static final String CONFIG_KEY = "dravanix.init.migrate.consumed.deliveries.to.delivery.events";

    /**
     * Caps both the rows fetched per query and the size of the IN list bound in migrateBatch.
     */
    private static final int BATCH_SIZE = 1000;

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public MigrateConsumedDeliveriesToDeliveryEventsInitializer(LoadConfig loadConfig, StoreConfig storeConfig, NamedParameterJdbcTemplate jdbcTemplate) {
        super(loadConfig, storeConfig, CONFIG_KEY);
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    protected void doInit() throws IOException {
        var sw = StopWatch.createStarted();

        log.info("Starting migration of consumed deliveries to DELIVERY_EVENT ...");

        long totalMigrated = 0;
        // Starting at zero lets the first query, which filters on ID > afterId, return any
        // positive delivery ID.
        long lastSeenId = 0;

        while (true) {
            var batch = findUnmigratedBatchIds(lastSeenId);
            if (batch.isEmpty()) {
                break;
            }

            // Adds the update count, which can be lower than the batch size when the USER join,
            // the NOT EXISTS guard or INSERT IGNORE leaves a delivery without a new row.
            totalMigrated += migrateBatch(batch);
            // The query orders by ID, so the last element is the largest ID in the batch.
            // Advancing past it keeps the loop moving even when a candidate gets no event:
            // migrateBatch inner-joins USER, so a delivery whose RECIPIENT_ID has no USER row is
            // never inserted and would otherwise be selected again forever.
            lastSeenId = batch.getLast();

            log.info("Migrated {} records so far (last delivery ID: {})", totalMigrated, lastSeenId);
        }

        sw.stop();
        log.info("Migration complete: {} consumed delivery events created in {} ms", totalMigrated, sw.getTime());
    }

    private List<Long> findUnmigratedBatchIds(long afterId) {
        return jdbcTemplate.queryForList("""
                SELECT d.ID FROM DELIVERY d
                WHERE d.INTERACTIONSTATE = 'CONSUMED'
                  AND d.RECIPIENT_ID IS NOT NULL
                  AND d.ID > :afterId
                  AND NOT EXISTS (
                    SELECT 1 FROM DELIVERY_EVENT de
                    WHERE de.DELIVERY_UUID = UUID_TO_BIN(d.UUID)
                      AND de.EVENT_TYPE = 'CONSUMED'
                      AND de.ORIGIN = 'LOCAL'
                  )
                ORDER BY d.ID
                LIMIT :limit
                """,
                Map.of("afterId", afterId, "limit", BATCH_SIZE),
                Long.class);
    }

    private int migrateBatch(List<Long> deliveryIds) {
        // HAPPENED_AT is the earliest COMMITDATE among this delivery's download tickets with STATE
        // >= 30, in epoch milliseconds; a commit 10 seconds after the epoch gives 10000. Without
        // such a ticket, COALESCE falls back to d.CREATEDDATE unchanged. The selection's NOT
        // EXISTS is repeated here so that an event created after the IDs were read is not
        // duplicated.
        return jdbcTemplate.update("""
                INSERT IGNORE INTO DELIVERY_EVENT (UUID, DELIVERY_UUID, EVENT_TYPE, HAPPENED_AT,
                                                   USER_UUID, USER_EMAIL, ORIGIN, ORIGIN_URL,
                                                   DOWNLOAD_TICKET_UUID)
                SELECT UUID_TO_BIN(UUID()),
                       UUID_TO_BIN(d.UUID),
                       'CONSUMED',
                       COALESCE(
                         (SELECT UNIX_TIMESTAMP(MIN(dt.COMMITDATE)) * 1000
                          FROM DOWNLOADTICKET dt
                          WHERE dt.DELIVERYUUID = d.UUID AND dt.STATE >= 30 AND dt.COMMITDATE IS NOT NULL),
                         d.CREATEDDATE
                       ),
                       UUID_TO_BIN(u.UUID),
                       u.ADDRESS,
                       'LOCAL',
                       '',
                       NULL
                FROM DELIVERY d
                JOIN USER u ON u.ID = d.RECIPIENT_ID
                WHERE d.ID IN (:deliveryIds)
                  AND NOT EXISTS (
                    SELECT 1 FROM DELIVERY_EVENT de
                    WHERE de.DELIVERY_UUID = UUID_TO_BIN(d.UUID)
                      AND de.EVENT_TYPE = 'CONSUMED'
                      AND de.ORIGIN = 'LOCAL'
                  )
                """,
                Map.of("deliveryIds", deliveryIds));
    }

}
