/*
 * A recipient of a secure form: a user or a whole group.
 */
package com.dravanix.model;

public interface ISecuFormRecipient extends IEntity {

    IUser getUser();

    void setUser(IUser user);

    IUserGroup getGroup();

    void setGroup(IUserGroup group);

    /**
     * The user's display label or the group's name.
     */
    String getName();
}
