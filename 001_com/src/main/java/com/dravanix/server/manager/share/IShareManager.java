/*
 * Declares share operations: lookup of delivery shares, folders, file nodes, shares and
 * memberships; creation of delivery shares with a download count, an expiry, a
 * recipient-notification flag and a password given either hashed or plain; size totals for one or
 * many shares; node insertion under a parent; ownership and membership checks; and activation of
 * pending memberships.
 */
package com.dravanix.server.manager.share;

import com.dravanix.exception.RegistrationException;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IFolder;
import com.dravanix.model.INode;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMembership;
import com.dravanix.server.info.IDeliveryShareInfo;
import com.dravanix.server.model.HashedPassword;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.PlaintextPassword;

import java.util.List;
import java.util.Map;

public interface IShareManager {

  void deleteDeliveryShare(String deliveryShareUuid);

  IDeliveryShare findDeliveryShare(String deliveryShareUuid);

  void activatePendingMembershipsAndNotifyCreators(String shareUuid);

  /**
   * The two creation overloads differ only in whether the password arrives as a HashedPassword or
   * a PlaintextPassword.
   */
  IDeliveryShare createAndSaveDeliveryShare(int numberOfDownloads, long expiresAt,
      boolean notifyRecipients, HashedPassword hashedPassword);

  IDeliveryShare createAndSaveDeliveryShare(int numberOfDownloads, long expiresAt,
      boolean notifyRecipients, PlaintextPassword plaintextPassword);

  IDeliveryShareInfo createDeliveryShareInfo(IDeliveryShare deliveryShare);

  void deleteShareByFolderUuid(String folderUuid);

  IFolder findFolderByUuid(String uuid);

  IFileNode findFileNodeByUuid(String uuid);

  IShare findShareByFolder(String folderUuid);

  IShareMembership findShareMembershipByShareByLoggedInUser(String shareUuid);

  /**
   * Returns a single long total for one share; the batch variant below returns a map with Long
   * keys and Long values.
   */
  long findTotalSizeOfShare(IShare share);

  Map<Long, Long> findTotalSizeOfShares(List<IShare> shares);

  /**
   * Inserting a file node under a parent UUID can throw RegistrationException.
   */
  INode insertNode(IFileNode node, String parentUuid) throws RegistrationException;

  Boolean isUserOwnerOfShare(String shareUuid, String userUuid);

  boolean isShareRedistributionRequiredForUser(String shareUuid, String userUuid);

  IShareMembership lookupMembershipForUser(IShare share, String userUuid);

  String findOwnerUuidByShareUuid(String shareUuid);

  void commitGrantedAccessToShareMembership(String shareMembershipUuid);
}
