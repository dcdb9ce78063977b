/*
 * The chunked uploads under way, in FILECONTENTCHUNKEDUPLOADDATABASEENTITY.
 */
package com.dravanix.dataroom.domain.filecontent.infrastructure;

import com.dravanix.dataroom.domain.filecontent.model.ChunkedFileContent;
import com.dravanix.dataroom.domain.filecontent.model.ChunkedFileContents;
import com.dravanix.dataroom.domain.filecontent.model.FileContentStorageSlotId;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps one row per chunked upload, keyed by the storage slot id in its string form. register,
 * findBy and delete all key on that same string, so they must keep converting the slot id the same
 * way.
 */
@Repository
@RequiredArgsConstructor
public class ChunkedFileContentDatabaseRepository implements ChunkedFileContents {

    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    @Transactional
    public void register(ChunkedFileContent content) {
        // The slot id is stored through toString, the same form that findBy and delete match
        // against.
        jdbcTemplate.update("INSERT INTO FILECONTENTCHUNKEDUPLOADDATABASEENTITY (STORAGESLOTID, UPLOADID, CHUNKSIZE, FILESIZE)"
                + " VALUES (:slot, :uploadId, :chunkSize, :fileSize)", Map.of("slot", content.getStorageSlotId().toString(),
                "uploadId", content.getUploadId(), "chunkSize", content.getChunkSizeInByte(), "fileSize", content.getFileSizeInByte()));
    }

    @Override
    public Optional<ChunkedFileContent> findBy(FileContentStorageSlotId storageSlotId) {
        // Columns are read by position (1 upload id, 2 chunk size, 3 file size), so they must
        // follow the SELECT order. If several rows share a slot, the first returned is used, and
        // no row gives empty.
        return jdbcTemplate.query("SELECT UPLOADID, CHUNKSIZE, FILESIZE FROM FILECONTENTCHUNKEDUPLOADDATABASEENTITY WHERE STORAGESLOTID = :slot",
                Map.of("slot", storageSlotId.toString()), (resultSet, row) -> ChunkedFileContent.from(storageSlotId,
                        resultSet.getString(1), resultSet.getLong(2), resultSet.getLong(3))).stream().findFirst();
    }

    @Override
    @Transactional
    public void delete(FileContentStorageSlotId storageSlotId) {
        // Removes every row for the slot; a slot that has no row deletes nothing and does not
        // fail.
        jdbcTemplate.update("DELETE FROM FILECONTENTCHUNKEDUPLOADDATABASEENTITY WHERE STORAGESLOTID = :slot",
                Map.of("slot", storageSlotId.toString()));
    }
}
