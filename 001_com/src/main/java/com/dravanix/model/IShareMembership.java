/*
 * The membership of a user in a share: whether the user owns the share, and how far the
 * membership has come (for example active, or reset by an administrator).
 */
package com.dravanix.model;

public interface IShareMembership extends IEntity {

    IShareMember getShareMember();

    boolean isOwner();

    int getState();

    void setState(int state);

    String getCreatedBy();
}
