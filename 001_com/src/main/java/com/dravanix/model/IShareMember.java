/*
 * Someone who can be a member of a share: its owner or a recipient.
 */
package com.dravanix.model;

public interface IShareMember extends IEntity {

    String getAddress();

    String getName();
}
