/*
 * Content that is encrypted for its readers: a file node or a delivery message. Access
 * descriptors name it by its uuid and hold its key for each reader.
 */
package com.dravanix.model;

public interface IAccessible extends IEntity {
}
