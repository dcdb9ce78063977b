/*
 * Anything that is named by a UUID outside the database, such as a user, a group or a share.
 * Callers use it to collect the UUIDs of mixed objects through one method reference.
 */
package com.dravanix.model;

public interface IUUIDAware {

    String getUuid();
}
