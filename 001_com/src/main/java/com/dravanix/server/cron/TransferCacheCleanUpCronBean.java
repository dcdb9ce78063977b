/*
 * Drops the segment transfer caches that the upload and download transfer managers still hold
 * for tickets that were deleted or committed meanwhile. The caches live in each server's memory,
 * so every server cleans its own; a cache in use stays for a later run.
 */
package com.dravanix.server.cron;

import com.dravanix.server.manager.transfer.ITransferManager;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class TransferCacheCleanUpCronBean extends AbstractExecuteCronBean {

    private final List<ITransferManager> transferManagers;

    @Override
    public void doExecute() {
        int removed = transferManagers.stream().mapToInt(ITransferManager::removeStaleSegmentCachesFromPool).sum();
        if (removed > 0) {
            log.info("Removed #{} segment transfer caches of deleted or committed tickets", removed);
        }
    }
}
