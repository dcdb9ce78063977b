/*
 * The storage domain: the files the storage back ends hold, addressed by their stored file id. Its
 * bean is named storageDomain, as "storage" names the active back end.
 */
package com.dravanix.storage;

import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.storage.file.StoredFileId;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("storageDomain")
public class Storage {

    private final List<IStorage> storages;

    public Storage(@Qualifier("storages") List<IStorage> storages) {
        this.storages = storages;
    }

    /**
     * Gives up a stored file: answers its id when a back end holds its binary, written or still
     * being written, so that its owner deletes it, and empty when nothing is stored under the id.
     */
    public Optional<StoredFileId> discardFile(StoredFileId storedFileId) {
        String binaryName = storedFileId + "." + IStorageManager.SUFFIX_BIN;
        return storages.stream().anyMatch(storage -> storage.checkFileExists(binaryName)
                || storage.checkFileExists(storage.getTemporaryBinaryName(binaryName)))
                ? Optional.of(storedFileId) : Optional.empty();
    }
}
