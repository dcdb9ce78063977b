/*
 * A source of overrides that shadow stored configuration values, such as the settings files in
 * the home folder. An override wins over the stored value and over the default.
 */
package com.dravanix.config.resource;

public interface IShadowResource {

    /**
     * The override for the key in the type's text form, or null when the key is not overridden.
     */
    String findShadowValue(String key);
}
