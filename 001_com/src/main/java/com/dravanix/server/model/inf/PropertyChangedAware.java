/*
 * Marks an entity whose changed properties are watched: a listener learns of each change.
 */
package com.dravanix.server.model.inf;

public interface PropertyChangedAware {
}
