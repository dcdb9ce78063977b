package com.dravanix.server.security.persistence;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Durable copy of the security maps (brute force, TFA and captcha counters, login verification codes, rate limits) in
 * the SECURITY_STATE table, one row per map entry, so that the entries outlive eviction and restarts until they expire.
 * Each call runs in a transaction: the pool's connections do not commit by themselves, and the write-behind store
 * calls in from Hazelcast's threads, outside any.
 */
@Log4j2
@Component
@Transactional
@RequiredArgsConstructor
public class SecurityStateStorage {

    private static final String SELECT_ONE = """
            SELECT ENTRY_KEY, FORMAT, PAYLOAD, EXPIRES_AT FROM SECURITY_STATE
            WHERE MAP_NAME = :mapName AND ENTRY_KEY = :entryKey AND EXPIRES_AT > :now""";

    private static final String SELECT_MANY = """
            SELECT ENTRY_KEY, FORMAT, PAYLOAD, EXPIRES_AT FROM SECURITY_STATE
            WHERE MAP_NAME = :mapName AND ENTRY_KEY IN (:entryKeys) AND EXPIRES_AT > :now""";

    private static final String UPSERT = """
            INSERT INTO SECURITY_STATE (MAP_NAME, ENTRY_KEY, FORMAT, PAYLOAD, EXPIRES_AT)
            VALUES (:mapName, :entryKey, :format, :payload, :expiresAt)
            ON DUPLICATE KEY UPDATE FORMAT = VALUES(FORMAT), PAYLOAD = VALUES(PAYLOAD), EXPIRES_AT = VALUES(EXPIRES_AT)""";

    private static final String DELETE_ONE = "DELETE FROM SECURITY_STATE WHERE MAP_NAME = :mapName AND ENTRY_KEY = :entryKey";

    private static final String DELETE_MANY = "DELETE FROM SECURITY_STATE WHERE MAP_NAME = :mapName AND ENTRY_KEY IN (:entryKeys)";

    private static final String DELETE_MAP = "DELETE FROM SECURITY_STATE WHERE MAP_NAME = :mapName";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * One stored entry: the serializer format it was written with, its bytes and when it expires.
     */
    public record StoredSecurityState(String format, byte[] payload, Instant expiresAt) {}

    /**
     * The entry's stored state, empty when there is none or it has expired.
     */
    public Optional<StoredSecurityState> find(final String mapName, final String entryKey) {
        var parameters = new MapSqlParameterSource()
                .addValue("mapName", mapName)
                .addValue("entryKey", entryKey)
                .addValue("now", Timestamp.from(Instant.now()));
        return jdbcTemplate.query(SELECT_ONE, parameters, (resultSet, _) -> new StoredSecurityState(
                        resultSet.getString("FORMAT"),
                        resultSet.getBytes("PAYLOAD"),
                        resultSet.getTimestamp("EXPIRES_AT").toInstant()))
                .stream()
                .findFirst();
    }

    /**
     * The stored, unexpired states of the given entries, by entry key; entries without one are left out.
     */
    public Map<String, StoredSecurityState> findAll(final String mapName, final Collection<String> entryKeys) {
        var result = new HashMap<String, StoredSecurityState>();
        if (entryKeys.isEmpty()) {
            return result;
        }
        var parameters = new MapSqlParameterSource()
                .addValue("mapName", mapName)
                .addValue("entryKeys", entryKeys)
                .addValue("now", Timestamp.from(Instant.now()));
        jdbcTemplate.query(SELECT_MANY, parameters, resultSet -> {
            result.put(resultSet.getString("ENTRY_KEY"), new StoredSecurityState(
                    resultSet.getString("FORMAT"),
                    resultSet.getBytes("PAYLOAD"),
                    resultSet.getTimestamp("EXPIRES_AT").toInstant()));
        });
        return result;
    }

    public void save(final String mapName, final String entryKey, final StoredSecurityState state) {
        jdbcTemplate.update(UPSERT, upsertParameters(mapName, entryKey, state));
    }

    public void saveAll(final String mapName, final Map<String, StoredSecurityState> states) {
        if (states.isEmpty()) {
            return;
        }
        List<SqlParameterSource> batch = new ArrayList<>(states.size());
        states.forEach((entryKey, state) -> batch.add(upsertParameters(mapName, entryKey, state)));
        jdbcTemplate.batchUpdate(UPSERT, batch.toArray(SqlParameterSource[]::new));
    }

    public void delete(final String mapName, final String entryKey) {
        jdbcTemplate.update(DELETE_ONE, new MapSqlParameterSource()
                .addValue("mapName", mapName)
                .addValue("entryKey", entryKey));
    }

    public void deleteAll(final String mapName, final Collection<String> entryKeys) {
        if (entryKeys.isEmpty()) {
            return;
        }
        jdbcTemplate.update(DELETE_MANY, new MapSqlParameterSource()
                .addValue("mapName", mapName)
                .addValue("entryKeys", entryKeys));
    }

    /**
     * Removes every stored entry of the map, used when the in-memory map is cleared.
     */
    public void deleteAllByMapName(final String mapName) {
        int deleted = jdbcTemplate.update(DELETE_MAP, new MapSqlParameterSource("mapName", mapName));
        log.debug("Deleted {} stored entries of map {}", deleted, mapName);
    }

    private static MapSqlParameterSource upsertParameters(final String mapName, final String entryKey,
                                                          final StoredSecurityState state) {
        return new MapSqlParameterSource()
                .addValue("mapName", mapName)
                .addValue("entryKey", entryKey)
                .addValue("format", state.format())
                .addValue("payload", state.payload())
                .addValue("expiresAt", Timestamp.from(state.expiresAt()));
    }
}
