package com.dravanix.server.security.persistence;

import com.hazelcast.map.MapStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Hands a map's entries to a store keyed by String, turning each map key into the store's key with keyMapper (for
 * example a composite key into its hash). The mapping need not be reversible, so the keys are never all loaded back.
 *
 * @param <K> the map's key type
 * @param <V> the map's value type
 */
public class KeyMappingMapStore<K, V> implements MapStore<K, V> {

    private final MapStore<String, V> delegate;
    private final Function<Object, String> keyMapper;

    public KeyMappingMapStore(final MapStore<String, V> delegate, final Function<Object, String> keyMapper) {
        this.delegate = delegate;
        this.keyMapper = keyMapper;
    }

    @Override
    public void store(final K key, final V value) {
        delegate.store(keyMapper.apply(key), value);
    }

    @Override
    public void storeAll(final Map<K, V> entries) {
        var mapped = new HashMap<String, V>();
        entries.forEach((key, value) -> mapped.put(keyMapper.apply(key), value));
        delegate.storeAll(mapped);
    }

    @Override
    public void delete(final K key) {
        delegate.delete(keyMapper.apply(key));
    }

    @Override
    public void deleteAll(final Collection<K> keys) {
        delegate.deleteAll(keys.stream().map(keyMapper).toList());
    }

    @Override
    public V load(final K key) {
        return delegate.load(keyMapper.apply(key));
    }

    @Override
    public Map<K, V> loadAll(final Collection<K> keys) {
        var originalKeys = new HashMap<String, K>();
        keys.forEach(key -> originalKeys.put(keyMapper.apply(key), key));
        var result = new HashMap<K, V>();
        delegate.loadAll(originalKeys.keySet()).forEach((mappedKey, value) -> result.put(originalKeys.get(mappedKey), value));
        return result;
    }

    @Override
    public Iterable<K> loadAllKeys() {
        return null;
    }
}
