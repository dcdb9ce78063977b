/*
 * A persisted object of the server: a database id, a UUID that names it outside the database,
 * and its type.
 */
package com.dravanix.model;

public interface IEntity extends IUUIDAware {

    Long getId();

    Class<? extends IEntity> getType();
}
