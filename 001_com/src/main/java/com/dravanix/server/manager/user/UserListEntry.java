/*
 * One entry of the admin's user list: the user's row read straight from the user table, with the
 * names of the roles and groups the user holds.
 */
package com.dravanix.server.manager.user;

import com.dravanix.server.persistence.user.UserListRow;

import java.util.Set;

public record UserListEntry(UserListRow row, Set<String> roleNames, Set<String> groupNames) {
}
