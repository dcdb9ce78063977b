/*
 * A role: a named authority that groups grant to their members.
 */
package com.dravanix.model;

public interface IRole extends IEntity {

    String getName();

    /**
     * Whether the role is part of the licensed feature set.
     */
    boolean isLicensed();

    /**
     * Whether the role needs a licence for secure rooms.
     */
    boolean isSecuRoomLicensed();
}
