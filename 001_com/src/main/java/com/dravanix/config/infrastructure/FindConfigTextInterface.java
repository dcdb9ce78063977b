/*
 * Typed lookups of configuration values by key, over the config manager, for callers without a
 * user at hand. The boxed lookups answer null for a key without a value; the primitive ones answer
 * 0 or false, and the OrEmpty/OrDefault ones the empty text or the given default.
 */
package com.dravanix.config.infrastructure;

import com.dravanix.config.manager.IConfigManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindConfigTextInterface {

    private final IConfigManager configManager;

    public Integer findValueInteger(String key) {
        return configManager.findValueInteger(key);
    }

    public int findValueIntPrimitive(String key) {
        Integer value = configManager.findValueInteger(key);
        return value == null ? 0 : value;
    }

    public Long findValueLong(String key) {
        return configManager.findValueLong(key);
    }

    public long findValueLongPrimitive(String key) {
        Long value = configManager.findValueLong(key);
        return value == null ? 0L : value;
    }

    public String findValueStringOrEmpty(String key) {
        String value = configManager.findValueString(key);
        return value == null ? "" : value;
    }

    public String[] findValueStringArray(String key) {
        return configManager.findValueStringArray(key);
    }

    public String[] findValueStringArrayOrDefault(String key, String[] defaultValue) {
        String[] value = configManager.findValueStringArray(key);
        return value == null ? defaultValue : value;
    }

    public Boolean findValueBoolean(String key) {
        return configManager.findValueBoolean(key);
    }

    public boolean findValueBooleanPrimitive(String key) {
        return configManager.findValueBooleanPrimitive(key);
    }
}
