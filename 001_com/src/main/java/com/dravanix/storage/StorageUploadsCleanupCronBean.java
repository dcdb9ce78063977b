/*
 * Forgets the expected uploads (STORAGEUPLOAD) whose permit has expired. What storage holds of an
 * upload that no segment is stored in, because its owner never claimed it, is deleted with it; a
 * claimed file keeps its content. Works in batches of BATCH_SIZE, each in a transaction of its own.
 */
package com.dravanix.storage;

import com.dravanix.server.cron.AbstractExecuteCronBean;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.storage.exception.StorageDeleteException;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class StorageUploadsCleanupCronBean extends AbstractExecuteCronBean {

    static final int BATCH_SIZE = 100;

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final ISegmentRepository segmentRepository;
    private final IStorageManager storageManager;

    @Override
    public void doExecute() {
        final Timestamp now = Timestamp.from(Instant.now());
        int forgotten = 0;
        int removed;
        do {
            removed = forgetNextBatch(now);
            forgotten += removed;
        } while (removed == BATCH_SIZE);
        if (forgotten > 0) {
            log.info("Forgot #{} expired uploads", forgotten);
        }
    }

    private int forgetNextBatch(Timestamp now) {
        final AtomicInteger count = new AtomicInteger();
        executeInTransaction(() -> {
            final List<String> fileIds = jdbcTemplate.queryForList(
                    "SELECT FILEID FROM STORAGEUPLOAD WHERE EXPIRESAT < :now ORDER BY EXPIRESAT LIMIT :limit",
                    Map.of("now", now, "limit", BATCH_SIZE), String.class);
            if (fileIds.isEmpty()) {
                return;
            }
            final Set<String> claimed = segmentRepository.findStorageSlotUuidsIn(fileIds);
            for (String fileId : fileIds) {
                if (!claimed.contains(fileId)) {
                    deleteUnclaimedContent(fileId);
                }
            }
            count.set(jdbcTemplate.update("DELETE FROM STORAGEUPLOAD WHERE FILEID IN (:fileIds)", Map.of("fileIds", fileIds)));
        }, TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return count.get();
    }

    private void deleteUnclaimedContent(String fileId) {
        try {
            storageManager.delete(fileId);
        } catch (StorageDeleteException e) {
            // Rolls the batch back; its uploads are tried again by the next run.
            throw new IllegalStateException("Could not delete the content of expired upload [" + fileId + "]", e);
        }
        log.debug("Deleted the unclaimed content of expired upload [{}]", fileId);
    }
}
