/*
 * Deletes a user account together with the data that refers to it: shares, memberships,
 * deliveries, tickets, submit boxes, access descriptors, captcha state and secure-form references.
 * The user row and its audit record come last. The public entry points take a user or a uuid and
 * all converge on deleteUserInternal. The regular entry points refuse system-managed users, which
 * go through deleteSystemManagedUser instead, and every path refuses system users. The optional
 * permission check compares the target's roles with the roles the logged-in user may not access.
 */
package com.dravanix.server.manager.user;

import com.dravanix.model.IShare;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.captcha.ICaptchaManager;
import com.dravanix.server.manager.delivery.DeleteDelivery;
import com.dravanix.server.manager.delivery.RemoveSenderReferencesFromDeliveries;
import com.dravanix.server.manager.download.IDownloadManager;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.share.DeleteShare;
import com.dravanix.server.manager.submit.ISubmitManager;
import com.dravanix.server.manager.upload.IUploadManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.state.domain.license.infrastructure.MaxLicensedSecuRoomsUsersRelevant;
import com.dravanix.util.Assert;
import com.dravanix.util.LogMaskingUtil;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Log4j2
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DeleteUser {

  FindGroupsForLoggedInUser findGroupsForLoggedInUser;
  ISubmitManager submitManager;
  IUserRepository userRepository;
  IUploadManager uploadManager;
  IDownloadManager downloadManager;
  ICaptchaManager captchaManager;
  IProcessManager processManager;
  ISecuFormManager secuFormManager;
  FindLoggedInUser findLoggedInUser;

  DeleteShare deleteShare;
  IShareRepository shareRepository;
  DeleteDelivery deleteDelivery;
  RemoveSenderReferencesFromDeliveries removeSenderReferencesFromDeliveries;
  IAccessDescriptorRepository accessDescriptorRepository;

  AuditAccountDeleted auditAccountDeleted;

  /**
   * Deletes the user and automatically performs a permission check. If the logged in user has not the necessary permission to delete a
   * given user an {@link IllegalArgumentException} will be thrown.
   *
   * @throws IllegalArgumentException if the user is a system-managed user; these are decommissioned via {@link #deleteSystemManagedUser}.
   */
  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  public void deleteUser(IUser user) {
    deleteUser(user, true);
  }

  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  public void deleteUser(String userUuid) {
    // Permission-checked uuid variant. The lookup and self-deletion rules live in
    // deleteUser(String, boolean).
    deleteUser(userUuid, true);
  }

  /**
   * Deletes the user.
   *
   * @param checkPermissions true to enforce that the logged in user is permitted to perform the deletion, false otherwise
   * @throws IllegalArgumentException if the user is a system-managed user; these are decommissioned via {@link #deleteSystemManagedUser}.
   */
  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  public void deleteUser(IUser user, boolean checkPermissions) {
    // Checked before deleteUserInternal, so the regular entry points never remove a system-managed
    // user. This includes the uuid variants, which end here too.
    if (user.isSystemManagedUser()) {
      throw new IllegalArgumentException(
          "System-managed user ["
              + user.getUuid()
              + "] cannot be deleted! Its lifecycle is owned by the platform (e.g. IEE S/MIME tech"
              + " user, FTN forwarding sender). Use deleteSystemManagedUser(...) from the owning domain to"
              + " decommission it.");
    }
    deleteUserInternal(user, checkPermissions);
  }

  /**
   * Deletes a system-managed user without checking the permissions of the logged in user; the caller is responsible for
   * authorizing the deletion.
   *
   * @param user the system-managed user to decommission
   * @throws IllegalArgumentException if the user is a system user
   */
  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  public void deleteSystemManagedUser(IUser user) {
    // Skips both the system-managed check and the permission check. The system-user check inside
    // deleteUserInternal still applies.
    deleteUserInternal(user, false);
  }

  private void deleteUserInternal(IUser user, boolean checkPermissions) {
    // Used only to report the elapsed milliseconds in the final log line.
    StopWatch watch = StopWatch.createStarted();

    log.info("Starting deletion of user [{}]", user.getUuid());

    // Refused before any deletion step runs, so nothing has been removed when this exception is
    // thrown.
    if (user.isSystemUser()) {
      throw new IllegalArgumentException(
          "Systemuser [" + user.getUuid() + "] cannot be deleted!");
    }

    // When false, the logged-in user's roles are never consulted. deleteSystemManagedUser relies
    // on this.
    if (checkPermissions) {
      checkUserDeletionPermissions(user);
    }

    String uuid = user.getUuid();

    // Most steps below catch and log their own failures so that the remaining deletion steps still run.

    deleteDeliverySharesOfUser(uuid);

    deleteSubmitSharesForUser(uuid);

    deleteShares(user);

    deleteShareMembershipsOfUser(uuid);

    deleteDeliveriesAndReferencesCreatedByUser(user, uuid);

    deleteDeliveriesForRecipient(user);

    // These ticket deletions are not wrapped like the steps above. A failure in them propagates
    // out of the transactional method and the remaining steps do not run.
    submitManager.deleteSubmitTicketsByUser(user);
    // The flag passed is the inverse of checkPermissions, so it is true for unchecked deletions
    // such as deleteSystemManagedUser.
    uploadManager.deleteUploadTicketsByUser(user, !checkPermissions);

    deleteSubmitboxByUser(user);

    downloadManager.deleteDownloadTicketsByUser(user);

    deleteAccessDescriptorsForUser(user);

    log.debug("Deleting all authentication tickets of user [{}]", uuid);
    // Also not caught, so a failure here stops the deletion.
    processManager.deleteAllAuthenticationTicketsByUser(user);

    try {
      // Called for both the e-mail and the username so captcha state kept under either login
      // identifier is reset. Any failure is only logged.
      captchaManager.registerSuccessfulAuthentication(user.getEmail());
      captchaManager.registerSuccessfulAuthentication(user.getUsername());
    } catch (Exception e) {
      log.warn("Not possible to remove authentications. Will be cleaned up until next server start", e);
    }

    // Both secure-form calls are keyed on the username, not the uuid.
    secuFormManager.changeSecuFormSenderToLoggedUser(user.getUsername());
    secuFormManager.deleteSecuFormRecipientByUsername(user.getUsername());

    // The cast requires the IUser to be the User entity. The row is removed only after every step
    // above has run, and the audit then uses the values still held on the object.
    userRepository.delete((User) user);
    auditAccountDeleted.userDeleted(user);

    watch.stop();

    log.info(
        "Deleted user [{}] including access descriptors and home shares in {} ms",
        uuid,
        watch.getTime());
  }

  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  public void deleteUser(String userUuid, boolean checkPermissions) {
    IUser user = userRepository.findByUuid(userUuid);

    // An unknown uuid is logged and ignored rather than raising an error.
    if (user == null) {
      log.warn("Can not delete user [{}]. No object is related to this uuid.", userUuid);
      return;
    }

    // Self-deletion is refused only on this uuid path and only when permissions are checked;
    // deleteUser(IUser, ...) has no such guard.
    if (checkPermissions) {
      IUser loggedInUser = findLoggedInUser.findLoggedInUser();
      if (user.getUuid().equals(loggedInUser.getUuid())) {
        throw new IllegalArgumentException(
            "Could not delete currently logged in user ["
                + loggedInUser.getUuid()
                + "]. Please logout first and delete with different user logged in.");
      }
    }

    // Goes through the IUser entry point so the system-managed check applies here too.
    deleteUser(user, checkPermissions);
  }

  private void deleteDeliverySharesOfUser(String userUuid) {
    try {
      log.info("Delete all delivery shares sent by the user. This will also delete all including deliveries");
      deleteShare.deleteAllDeliverySharesByUser(userUuid);
    } catch (Exception e) {
      log.error(
          "Error while deleting all delivery shares of user [{}]. Continuing with the remaining deletion steps.",
          userUuid,
          e);
    }
  }

  private void deleteSubmitSharesForUser(String userUuid) {
    try {
      log.info(
          "Delete all shares which has been delivered to this user during a submit upload (Submit shares)");
      deleteShare.deleteSubmitSharesByUser(userUuid);
    } catch (Exception e) {
      log.error(
          "Error while deleting all submit shares of user [{}]. Continuing with the remaining deletion steps.",
          userUuid,
          e);
    }
  }

  private void deleteShares(IUser user) {
    Assert.notNull(user, "User must be defined in order to delete shares from");

    // Only shares the user owns are deleted here. Each one is deleted separately, and a failure is
    // logged before the loop moves on; if 2 of 5 deletions throw, the other 3 are still removed.
    List<? extends IShare> shares = shareRepository.findAllByUserUuidAndIsOwnerTrue(user.getUuid());
    log.info("Deleting #{} shares of user [{}]", shares.size(), user.getUuid());

    for (IShare share : shares) {
      try {
        deleteShare.deleteShare(share);
      } catch (Exception e) {
        log.error(
            "Problem deleting share [{}] while deleting user [{}]",
            share.getUuid(),
            user.getUuid(),
            e);
      }
    }
  }

  private void deleteShareMembershipsOfUser(String userUuid) {
    try {
      log.info("Deleting all share memberships of user [{}]", userUuid);
      deleteShare.deleteShareMembershipsByUser(userUuid);
    } catch (Exception e) {
      log.error(
          "Error while deleting all share memberships of user [{}]. Continuing with the remaining deletion steps.",
          userUuid,
          e);
    }
  }

  /**
   * Two independent try blocks, so removing sender references still runs when deleting the user's
   * own deliveries fails.
   */
  private void deleteDeliveriesAndReferencesCreatedByUser(IUser user, String userUuid) {
    try {
      log.info("Deleting deliveries of user [{}]", userUuid);

      deleteDelivery.deleteDeliveriesByUser(user);
    } catch (Exception e) {
      log.error(
          "Error while deleting all deliveries of user [{}]. Continuing with the remaining deletion steps.",
          userUuid,
          e);
    }

    try {
      log.info("Remove all references where the user is a sender of a delivery.");
      removeSenderReferencesFromDeliveries.removeSenderReferencesFromDeliveries(user);
    } catch (Exception e) {
      log.error(
          "Error while deleting references in deliveries for user [{}]. Continuing with the remaining deletion steps.",
          userUuid,
          e);
    }
  }

  private void deleteDeliveriesForRecipient(IUser user) {
    try {
      log.info("Remove all deliveries where user [{}] is recipient", user.getUuid());
      deleteDelivery.deleteDeliveriesByRecipient(user);
    } catch (Exception e) {
      log.error(
          "Error while deleting deliveries where user [{}] is recipient. Continuing with the remaining deletion steps.",
          user.getUuid(),
          e);
    }
  }

  /**
   * Clears the default submit box reference on the entity first, then deletes the boxes where the
   * user is recipient. A failure in either is logged and deletion continues.
   */
  private void deleteSubmitboxByUser(IUser user) {
    try {
      log.info("Remove submitboxes of user [{}]", user.getUuid());

      ((User) user).setDefaultSubmitBox(null);

      submitManager.deleteSubmitBoxesByRecipient(user);
    } catch (Exception e) {
      log.error("Error while deleting submitboxes of user [{}]", user.getUuid(), e);
    }
  }

  private void deleteAccessDescriptorsForUser(IUser user) {
    try {
      deleteAllAccessDescriptorsByUser(user);
    } catch (Exception e) {
      log.error(
          "Error while deleting access descriptors for user [{}]. Continuing with the remaining deletion steps.",
          user.getUuid(),
          e);
    }
  }

  private void deleteAllAccessDescriptorsByUser(IUser user) {
    // The returned count is used only in the log line below.
    int numberOfRemovedAccessDescriptors =
        accessDescriptorRepository.deleteByUserUuid(user.getUuid());

    log.info(
        "Deleted all #{} accessdescriptors of user [{}]",
        numberOfRemovedAccessDescriptors,
        user.getUuid());
  }

  /**
   * Finds the first forbidden role the target belongs to and throws an IllegalArgumentException
   * naming that role, with the target's e-mail anonymized. An empty forbidden set or no match lets
   * deletion go ahead; a target in roles X and Y with forbidden set {Y} fails, naming Y.
   */
  private void checkUserDeletionPermissions(IUser userToDelete) {
    findGroupsForLoggedInUser.calculateRolesLoggedInUserIsNotAllowedToAccess().stream()
        .filter(userToDelete::isMemberOfRole)
        .findFirst()
        .ifPresent(
            s -> {
              throw new IllegalArgumentException(
                  "User '%s' cannot be deleted by currently logged in user since the user to delete is member of role %s"
                      .formatted(
                          LogMaskingUtil.anonymizeEmail(userToDelete.getEmail()),
                          s));
            });
  }
}
