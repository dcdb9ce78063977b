/*
 * Allocates a storage slot for the content of a file that is intended for sharing. Without room
 * left in storage the allocation fails and no content is kept.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.dataroom.domain.file.model.FileIntendedForSharing;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.storage.exception.StorageAllocationException;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class AllocateFileContentService {

    private final FileContents fileContents;
    private final IStorageManager storageManager;

    public Optional<AllocatedFileContent> allocateFileContent(FileIntendedForSharing file) {
        // Each call draws a fresh random slot, so allocating twice for one file yields two
        // different slots.
        FileContentStorageSlotId slot = FileContentStorageSlotId.from(UUID.randomUUID());
        var information = file.getFileInformation();
        // The request is recorded before storage is asked, so a failure can then be recorded
        // against the same slot.
        fileContents.trigger(FileContentAllocationRequested.from(slot, file.id(), information.getSize(), information.getSharer().getId()));
        try {
            // Only a StorageAllocationException is turned into a failed allocation. Any other
            // exception propagates with no failed event recorded.
            storageManager.allocate(slot.getId(), information.getSize().getSizeInByte());
        } catch (StorageAllocationException e) {
            log.warn("No storage slot for the content of file {}: {}", file.id(), e.getMessage());
            fileContents.trigger(FileContentAllocationFailed.from(slot, file.id()));
            return Optional.empty();
        }
        // The allocated event is stamped with the current time, and the result of triggering it is
        // cast. Any other content type returned here would throw a ClassCastException.
        return Optional.of((AllocatedFileContent) fileContents.trigger(FileContentAllocated.from(slot, file.id(),
                information.getSize(), information.getSharer().getId(), Instant.now())));
    }
}
