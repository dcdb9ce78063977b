/*
 * Read-only entry point to the user repository for uuid-based lookups: single and bulk entity
 * loads, existence and role checks, and narrower projections for display labels and recipient
 * notifications. Every method passes its arguments unchanged to exactly one repository query and
 * returns the result as is. The behaviour for null input, empty collections and unknown uuids is
 * therefore whatever the repository defines.
 */
package com.dravanix.server.manager.user;

import com.dravanix.model.IUser;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class FindUserByUuid {

  IUserRepository userRepository;

  /**
   * No null handling here; in this package, results of the same repository lookup are checked
   * against null before use, so callers must check too.
   */
  public IUser findUserByUuid(String userUuid) {
    return userRepository.findByUuid(userUuid);
  }

  /** Whether a user with the given uuid exists. */
  public boolean existsByUuid(String userUuid) {
    return userRepository.existsByUuid(userUuid);
  }

  /** Whether the user with the given uuid has any of the given role names. */
  public boolean hasAnyRoleByUuid(String userUuid, Collection<String> roleNames) {
    // Role names are matched by the repository query, not compared in memory.
    return userRepository.hasAnyRoleByUuid(userUuid, roleNames);
  }

  /**
   * Like {@link #hasAnyRoleByUuid(String, Collection)}, but also requires the user to be enabled.
   */
  public boolean isEnabledAndHasAnyRoleByUuid(String userUuid, Collection<String> roleNames) {
    // Answered by a single repository query rather than combining hasAnyRoleByUuid with a separate
    // enabled lookup.
    return userRepository.isEnabledAndHasAnyRoleByUuid(userUuid, roleNames);
  }

  public List<IUser> findUsersByUuids(Collection<String> userUuids) {
    // Result order, duplicate uuids and uuids with no match are all left to findAllByUuidIn.
    return userRepository.findAllByUuidIn(userUuids);
  }

  /** Display labels for the given user uuids. */
  public List<IUserRepository.UserDisplayLabelWithUuid> findDisplayLabelsByUuids(
      Collection<String> userUuids) {
    return userRepository.findDisplayLabelsByUuidIn(userUuids);
  }

  /** The recipient-notification view of a single user by uuid. */
  public Optional<IUserRepository.UserNotificationView> findNotificationViewByUuid(String userUuid) {
    // Wrapped in Optional, unlike findUserByUuid, so an absent user is explicit to callers.
    return userRepository.findNotificationViewByUuid(userUuid);
  }

  /** The recipient-notification views for the given uuids. */
  public List<IUserRepository.UserNotificationViewWithUuid> findNotificationViewsByUuids(
      Collection<String> userUuids) {
    return userRepository.findNotificationViewsByUuidIn(userUuids);
  }
}
