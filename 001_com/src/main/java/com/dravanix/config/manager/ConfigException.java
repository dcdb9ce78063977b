/*
 * Thrown by the config subsystem when a key is unknown or a value does not fit its property. The
 * message is a message code, and the arguments fill its placeholders, so callers can hand both to
 * a binding result as they are. It is unchecked: saving and converting values need no throws clause.
 */
package com.dravanix.config.manager;

import lombok.Getter;

@Getter
public class ConfigException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Code for a value that cannot be converted or that its type rejects.
     */
    public static final String VALUE_INVALID = "config.value.invalid";

    /**
     * Code for a key that no property definition names.
     */
    public static final String KEY_UNKNOWN = "config.key.unknown";

    /**
     * The key of the property the failure concerns.
     */
    private final String configKey;

    private final transient Object[] arguments;

    public ConfigException(String messageCode, String configKey, Object... arguments) {
        super(messageCode);
        this.configKey = configKey;
        this.arguments = arguments;
    }
}
