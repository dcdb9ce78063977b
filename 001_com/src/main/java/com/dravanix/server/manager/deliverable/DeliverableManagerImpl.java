/*
 * Deletes a file's stored content through the storage manager. Several segments of one file may
 * share a storage slot at different offsets, so each slot is deleted once; segments that were
 * never written have no slot. A slot that cannot be deleted (locked storage) aborts with an
 * unchecked exception, so the caller's transaction rolls back and the file node stays.
 */
package com.dravanix.server.manager.deliverable;

import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.storage.exception.StorageDeleteException;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Log4j2
@Component("deliverableManager")
@RequiredArgsConstructor
public class DeliverableManagerImpl implements IDeliverableManager {

    private final IStorageManager storageManager;

    @Override
    public void deleteStorageForFile(IFileNode file) {
        var storageSlotUuids = file.getSegments().stream()
                .map(ISegment::getStorageSlotUuid)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        for (String storageSlotUuid : storageSlotUuids) {
            try {
                storageManager.delete(storageSlotUuid);
            } catch (StorageDeleteException e) {
                throw new IllegalStateException("Cannot delete storage slot [" + storageSlotUuid + "] of file ["
                        + file.getUuid() + "]", e);
            }
        }
        log.debug("Deleted #{} storage slots of file [{}]", storageSlotUuids.size(), file.getUuid());
    }
}
