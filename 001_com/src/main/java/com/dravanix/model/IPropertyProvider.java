/*
 * An entity that carries properties: named values that settings and processes attach to it, such
 * as a group's configuration values or a user's activation key.
 */
package com.dravanix.model;

import java.io.Serializable;

public interface IPropertyProvider {

    /**
     * The property's value, or null when it is not set; the caller names the type it expects.
     */
    <T extends Serializable> T getProperty(String key);
}
