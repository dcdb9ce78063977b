/*
 * The file contents whose chunked upload is under way.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import java.util.Optional;

public interface ChunkedFileContents {

    void register(ChunkedFileContent chunkedFileContent);

    Optional<ChunkedFileContent> findBy(FileContentStorageSlotId storageSlotId);

    void delete(FileContentStorageSlotId storageSlotId);
}
