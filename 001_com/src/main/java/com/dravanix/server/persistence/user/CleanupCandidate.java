package com.dravanix.server.persistence.user;

/**
 * A small view of a user that is eligible to be considered for cleanup.
 *
 * @param uuid the uuid of the user
 * @param timestamp the date to evaluate, depending on the type of check done
 * @param id the id of the user
 */
public record CleanupCandidate(String uuid, long timestamp, long id) {
}
