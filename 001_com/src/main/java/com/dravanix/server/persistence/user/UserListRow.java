/*
 * One row of the admin's user list, read straight from the user table without loading the entity.
 */
package com.dravanix.server.persistence.user;

public record UserListRow(Long id, String uuid, String username, String address, String firstName, String lastName,
                          String phone, String company, String position, String language, String signature,
                          int accountType, int state, Long createdDate, long forceNewPasswordDate, boolean enabled,
                          boolean e2eEnabled, boolean ldapUser, boolean samlUser, boolean sendEmails,
                          boolean pipEnabled, boolean systemUser) {
}
