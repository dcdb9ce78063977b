/*
 * A fact about a user account that the user domain reports: signed up, registered, deleted, a
 * password reset started or refused, a password changed, a group joined or left. The repository's
 * trigger acts on such an event and then publishes it, so listeners elsewhere can react.
 */
package com.dravanix.user.domain.user.model;

public interface SecutransferUserEvent {
}
