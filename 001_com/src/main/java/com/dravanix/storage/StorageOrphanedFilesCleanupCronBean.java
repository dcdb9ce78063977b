/*
 * Deletes orphaned storage slots: binaries that the storage back ends hold but that no segment is
 * stored in and no file node names (a file uploaded through the storage domain is stored under its
 * node's uuid, which is also its file id). Only binaries untouched for GRACE_PERIOD are looked at,
 * so that uploads still being recorded are left alone. Runs with the delivery cleanup
 * (dravanix.delivery.cleanup.global.enabled).
 */
package com.dravanix.storage;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IFileNode;
import com.dravanix.server.cron.AbstractExecuteCronBean;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.persistence.DialectInformationHelper;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.storage.exception.StorageDeleteException;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.ListUtils;
import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class StorageOrphanedFilesCleanupCronBean extends AbstractExecuteCronBean {

    static final Duration GRACE_PERIOD = Duration.ofDays(1);

    private final IStorageManager storageManager;
    private final ISegmentRepository segmentRepository;
    private final IFileNodeRepository fileNodeRepository;
    private final LoadConfigService loadConfigService;

    @Override
    public boolean isEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.cleanup.global.enabled");
    }

    @Override
    public void doExecute() {
        final List<String> slots = new ArrayList<>(storageManager.findAllStorageSlotUuids(Instant.now().minus(GRACE_PERIOD)));
        int deleted = 0;
        for (List<String> chunk : ListUtils.partition(slots, DialectInformationHelper.getInExpressionCountLimit())) {
            final List<String> orphans = findOrphans(chunk);
            for (String slot : orphans) {
                try {
                    storageManager.delete(slot);
                    deleted++;
                    log.debug("Deleted orphaned storage slot [{}]", slot);
                } catch (StorageDeleteException e) {
                    log.warn("Stopped deleting orphaned storage slots after #{}: {}", deleted, e.getMessage());
                    return;
                }
            }
        }
        log.info("Checked #{} storage slots, deleted #{} orphaned ones", slots.size(), deleted);
    }

    private List<String> findOrphans(List<String> slots) {
        final Set<String> inSegments = segmentRepository.findStorageSlotUuidsIn(slots);
        final Set<String> namedByNodes = fileNodeRepository.findAllByUuidIn(slots).stream()
                .map(IFileNode::getUuid)
                .collect(Collectors.toSet());
        return slots.stream().filter(slot -> !inSegments.contains(slot) && !namedByNodes.contains(slot)).toList();
    }
}
