/*
 * Invites recipients by email into a delivery share, limited to those whose email domain is not in
 * a trust network. The trust check returns a flag per email, and emails flagged false are resolved
 * or registered as users and then added to the share. Only memberships that were actually created
 * are returned. A RecipientNotFoundException from any recipient is wrapped into
 * InviteUserToShareException.
 */
package com.dravanix.server.manager.share;

import com.dravanix.exception.InviteUserToShareException;
import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.model.IShareMembership;
import com.dravanix.server.manager.security.ResolveOrRegisterUserForDelivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.trust_networks.connection.infrastructure.IsEmailDomainInTrustNetworkInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class InviteUserToDeliveryShare {
  private final IsEmailDomainInTrustNetworkInterface isEmailDomainInTrustNetwork;
  private final ResolveOrRegisterUserForDelivery resolveOrRegisterUserForDelivery;
  private final AddUsersToShare addUsersToShare;

  @Transactional
  public List<IShareMembership> inviteUserToDeliveryShare(IDeliveryShare share,
                                                          List<String> emails)
      throws InviteUserToShareException {
    try {
      var shareMemberships = new ArrayList<IShareMembership>();
      var isUserInTrustNetworkByEmail = isEmailDomainInTrustNetwork.isEmailDomainInTrustNetwork(emails);
      // Emails the map flags true are dropped, and only emails present as keys in the returned map
      // are considered.
      var recipientsOutsideNetwork = recipientsOutsideTrustNetwork(isUserInTrustNetworkByEmail);

      for (String email : recipientsOutsideNetwork) {
        var recipient = resolveOrRegisterUserForDelivery.resolveOrRegisterUserForDelivery(email, share);
        // The third argument is passed as false for every invited recipient.
        var shareMembership = addUsersToShare.addUserToShare(share, recipient, false);
        // A null membership is neither returned nor logged.
        if (shareMembership != null) {
          shareMemberships.add(shareMembership);
          log.info("User [{}] has been invited to delivery share [{}]", recipient.getUuid(), share.getUuid());
        }
      }
      return shareMemberships;
    } catch (RecipientNotFoundException e) {
      // One unresolved email fails the whole call, and memberships already created in the loop are
      // not returned to the caller.
      throw new InviteUserToShareException("One or more users couldn't be resolved.", e);
    }
  }

  /**
   * Keeps the keys whose value is false, in the map's iteration order.
   */
  private static List<String> recipientsOutsideTrustNetwork(Map<String, Boolean> isInTrustNetworkByRecipient) {
    return isInTrustNetworkByRecipient.entrySet().stream()
        .filter(entry -> !entry.getValue())
        .map(Map.Entry::getKey)
        .toList();
  }
}
