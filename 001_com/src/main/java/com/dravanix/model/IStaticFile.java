/*
 * A file that belongs to the server's pages rather than to a transfer, such as a secure form's
 * background image.
 */
package com.dravanix.model;

public interface IStaticFile extends IEntity {

    String getName();
}
