/*
 * A one-time key that lets a user take a step of a process without logging in.
 */
package com.dravanix.model;

public interface IAuthenticationTicket extends IEntity {

    String getAuthenticationKey();

    String getUserUuid();
}
