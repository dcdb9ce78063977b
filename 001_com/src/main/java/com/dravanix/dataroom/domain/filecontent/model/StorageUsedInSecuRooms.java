/*
 * Tells how many bytes a user's files in the data rooms take up: the sizes of all data room
 * files the user shared, in every version, leaving out files in the trash bin (state DELETED).
 * The figure is read fresh from the data room file table on every call.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toBytes;

import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class StorageUsedInSecuRooms {

    /**
     * The sharer column holds the uuid's 16 bytes in text order, as UUID_TO_BIN stores them.
     */
    private static final String SIZE_OF_FILES_SHARED_BY_USER = """
            SELECT COALESCE(SUM(SIZE), 0) FROM FILEDATABASEENTITY
            WHERE SHARER = :sharer AND STATE <> 'DELETED'
            """;

    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * @return the bytes used, 0 for a user without data room files
     */
    public long byUser(SecutransferUserId userId) {
        Long size = jdbcTemplate.queryForObject(SIZE_OF_FILES_SHARED_BY_USER,
                Map.of("sharer", toBytes(userId.getId())), Long.class);
        return size == null ? 0L : size;
    }
}
