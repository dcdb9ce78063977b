/*
 * Reads the server's configuration values by key. The implementation is the config subsystem's
 * config manager.
 */
package com.dravanix.config.manager;

public interface IConfigManager {

    /**
     * The value of the key as text, or null when it has none.
     */
    String findValueString(String key);

    /**
     * The value of the key as a boolean; false when it has none.
     */
    boolean findValueBooleanPrimitive(String key);

    /**
     * The value of the key as a number, or null when it has none.
     */
    Integer findValueInteger(String key);
}
