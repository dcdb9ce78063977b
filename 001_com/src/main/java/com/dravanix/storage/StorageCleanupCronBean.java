/*
 * The delivery cleanup: while dravanix.delivery.cleanup.global.enabled is on, deletes the files of
 * shares whose expiration period has run out (their stored content, access descriptors and
 * nodes), through the bounded share deletion, at most BATCH_SIZE_LIMIT files and MAX_RUN_DURATION
 * per run. Each page of files is deleted in a transaction of its own; what is left waits for the
 * next run.
 */
package com.dravanix.storage;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.INode;
import com.dravanix.server.cron.AbstractExecuteCronBean;
import com.dravanix.server.manager.share.DeleteShareManagerImpl;
import com.dravanix.server.persistence.node.IFileNodeRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class StorageCleanupCronBean extends AbstractExecuteCronBean {

    static final int BATCH_SIZE_LIMIT = 1000;
    static final Duration MAX_RUN_DURATION = Duration.ofHours(1);
    private static final int PAGE_SIZE = 100;

    private final DeleteShareManagerImpl deleteShareManager;
    private final IFileNodeRepository fileNodeRepository;
    private final LoadConfigService loadConfigService;

    @Override
    public boolean isEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.cleanup.global.enabled");
    }

    @Override
    public void doExecute() {
        final long now = System.currentTimeMillis();
        // The counters can only be reset while no run holds the manager (runUntil in the past).
        deleteShareManager.setCounter(0);
        deleteShareManager.setSkipped(0);
        deleteShareManager.setDeletedBytes(0);
        deleteShareManager.setBatchSizeLimit(BATCH_SIZE_LIMIT);
        deleteShareManager.setRunUntil(Instant.now().plus(MAX_RUN_DURATION));
        try {
            // Deleted files leave the query, so the first page always holds the next ones. A page
            // that deletes nothing means the files are gone or the run reached its limit.
            while (deleteNextPage(now) > 0) {
                log.debug("Deleted #{} files of expired shares so far", deleteShareManager.getCounter());
            }
        } finally {
            deleteShareManager.setRunUntil(Instant.EPOCH);
        }
        if (deleteShareManager.getCounter() > 0) {
            log.info("Deleted #{} files ({} bytes) of expired shares, #{} skipped", deleteShareManager.getCounter(),
                    deleteShareManager.getDeletedBytes(), deleteShareManager.getSkipped());
        }
    }

    private int deleteNextPage(long now) {
        final AtomicInteger deleted = new AtomicInteger();
        executeInTransaction(() -> {
            final int before = deleteShareManager.getCounter();
            for (INode file : fileNodeRepository.findAllByCompletedAndNotExpiredFileNodesFromExpiredShares(PageRequest.of(0, PAGE_SIZE), now)) {
                deleteShareManager.deleteNode(file);
            }
            deleted.set(deleteShareManager.getCounter() - before);
        }, TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return deleted.get();
    }
}
