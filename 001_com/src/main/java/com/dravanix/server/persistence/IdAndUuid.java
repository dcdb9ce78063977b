/*
 * The database id and the uuid of an entity, selected without loading the entity.
 */
package com.dravanix.server.persistence;

import lombok.Value;

@Value
public class IdAndUuid {

    Long id;

    String uuid;
}
