package com.dravanix.server.security.persistence;

import com.dravanix.server.security.persistence.SecurityStateStorage.StoredSecurityState;
import com.hazelcast.map.MapStore;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.log4j.Log4j2;

/**
 * Write-behind store of one security map: each entry is written to {@link SecurityStateStorage} with the map's
 * serializer and expires there ttlSeconds after its last write, so counters and codes survive eviction and restarts
 * for as long as the in-memory map would keep them. The storage is fetched on first use, as the store is built with
 * the Hazelcast configuration, before the storage bean exists.
 *
 * @param <V> the map's value type
 */
@Log4j2
public class SecurityStateMapStore<V> implements MapStore<String, V> {

    private final String mapName;
    private final SecurityStateSerializer<V> serializer;
    private final long ttlSeconds;
    private final Supplier<SecurityStateStorage> storageSupplier;

    public SecurityStateMapStore(final String mapName, final SecurityStateSerializer<V> serializer,
                                 final long ttlSeconds, final Supplier<SecurityStateStorage> storageSupplier) {
        this.mapName = mapName;
        this.serializer = serializer;
        this.ttlSeconds = ttlSeconds;
        this.storageSupplier = storageSupplier;
    }

    @Override
    public void store(final String key, final V value) {
        storageSupplier.get().save(mapName, key, toStoredState(value));
    }

    @Override
    public void storeAll(final Map<String, V> entries) {
        var states = new HashMap<String, StoredSecurityState>();
        entries.forEach((key, value) -> states.put(key, toStoredState(value)));
        storageSupplier.get().saveAll(mapName, states);
    }

    @Override
    public void delete(final String key) {
        storageSupplier.get().delete(mapName, key);
    }

    @Override
    public void deleteAll(final Collection<String> keys) {
        storageSupplier.get().deleteAll(mapName, keys);
    }

    @Override
    public V load(final String key) {
        return storageSupplier.get().find(mapName, key)
                .map(state -> fromStoredState(key, state))
                .orElse(null);
    }

    @Override
    public Map<String, V> loadAll(final Collection<String> keys) {
        var result = new HashMap<String, V>();
        storageSupplier.get().findAll(mapName, keys).forEach((key, state) -> {
            var value = fromStoredState(key, state);
            if (value != null) {
                result.put(key, value);
            }
        });
        return result;
    }

    /**
     * Entries are loaded one by one when asked for, never all at start.
     */
    @Override
    public Iterable<String> loadAllKeys() {
        return null;
    }

    private StoredSecurityState toStoredState(final V value) {
        return new StoredSecurityState(serializer.format(), serializer.serialize(value),
                Instant.now().plusSeconds(ttlSeconds));
    }

    /**
     * Bytes of another format, or that can't be read, count as no entry.
     */
    private V fromStoredState(final String key, final StoredSecurityState state) {
        if (!serializer.format().equals(state.format())) {
            log.warn("Ignoring stored entry of map {} in format {}, expected {}", mapName, state.format(),
                    serializer.format());
            return null;
        }
        try {
            return serializer.deserialize(key, state.payload());
        } catch (RuntimeException e) {
            log.warn("Ignoring unreadable stored entry of map {}: {}", mapName, e.getMessage());
            return null;
        }
    }
}
