/*
 * How many users a group has.
 */
package com.dravanix.server.persistence.user;

public record GroupMemberCount(String groupUuid, long memberCount) {
}
