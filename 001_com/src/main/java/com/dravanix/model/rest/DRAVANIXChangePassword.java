/*
 * A REST command that sets a new password: either for the user an administrator names by uuid,
 * or for the owner of a password reset link, identified by the link's process ticket.
 */
package com.dravanix.model.rest;

public interface DRAVANIXChangePassword {

    String getUserUuid();

    String getPassword();

    String getProcessTicket();
}
