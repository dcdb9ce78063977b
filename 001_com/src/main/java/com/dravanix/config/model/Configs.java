/*
 * The config manager's in-memory store of the values in effect, one entry per defined key. A key
 * may hold null (no value), so presence is tracked apart from the value. The manager fills it on
 * start and replaces a key's entry after each save.
 */
package com.dravanix.config.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class Configs {

    private final Map<String, Optional<Serializable>> values = new ConcurrentHashMap<>();

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * The value held for the key; null when it holds none or the key is not loaded.
     */
    public Serializable get(String key) {
        var value = values.get(key);
        return value == null ? null : value.orElse(null);
    }

    public void put(String key, Serializable value) {
        values.put(key, Optional.ofNullable(value));
    }

    public void clear() {
        values.clear();
    }
}
