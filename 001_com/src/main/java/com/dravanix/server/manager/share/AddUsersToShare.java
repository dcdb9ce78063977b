/*
 * Makes users members of shares: active (30) at once for the owner and in shares that aren't
 * end-to-end encrypted, otherwise new until the member holds the keys. Once a recipient may open a
 * delivery share, activates the membership and announces a not yet announced delivery (share
 * reviewed and, if encrypted, message key released).
 */
package com.dravanix.server.manager.share;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.delivery.SendDelivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.Share;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;
import com.dravanix.server.persistence.misc.IShareMembershipRepository;
import com.dravanix.service.CreationAwareService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class AddUsersToShare {

    /**
     * State of an active membership.
     */
    private static final int STATE_ACTIVE = 30;

    /**
     * Deliveries below this state have not been announced to their recipient yet.
     */
    private static final int DELIVERY_STATE_NOTIFIED = 10;

    /**
     * A delivery share above this state has passed its review and can be downloaded.
     */
    private static final int SHARE_STATE_WAIT_FOR_REVIEW = 26;

    private final IShareMembershipRepository shareMembershipRepository;
    private final IDeliveryRepository deliveryRepository;
    private final IAccessDescriptorRepository accessDescriptorRepository;
    private final SendDelivery sendDelivery;
    private final CreationAwareService creationAwareService;

    /**
     * Adds each user to the share, all as owners or all as plain members.
     */
    public void addUsersToShare(IShare share, List<IUser> users, boolean isOwner) {
        users.forEach(user -> addUserToShare(share, user, isOwner));
    }

    /**
     * Adds the user to the share, as its owner if asked to. The logged-in user is recorded as the
     * membership's creator.
     *
     * @return the new membership, or null when the user already is a member of the share
     */
    @Transactional
    public IShareMembership addUserToShare(IShare share, IUser user, boolean isOwner) {
        if (shareMembershipRepository.findByShareUuidAndShareMemberUuid(share.getUuid(), user.getUuid()) != null) {
            log.debug("User [{}] already is a member of share [{}]", user.getUuid(), share.getUuid());
            return null;
        }

        ShareMembership membership = new ShareMembership();
        membership.setShare((Share) share);
        membership.setShareMember(user);
        membership.setOwner(isOwner);
        membership.setState(isOwner || !share.isEncrypted() ? STATE_ACTIVE : IShareMembershipRepository.STATE_NEW);
        creationAwareService.setCreationData(membership);
        shareMembershipRepository.save(membership);

        share.getShareMemberships().add(membership);
        if (isOwner) {
            ((Share) share).setOwner(membership);
        }
        log.info("Added user [{}] to share [{}]{}", user.getUuid(), share.getUuid(), isOwner ? " as owner" : "");
        return membership;
    }

    /**
     * Activates the membership of an activated user and announces the user's delivery in the
     * share when it has not been announced yet and can be opened now.
     */
    @Transactional
    public void refreshStateOfDeliveriesAndSendNotification(IDeliveryShare deliveryShare, IUser shareMember,
                                                            IShareMembership shareMembership) {
        if (shareMembership.getState() != STATE_ACTIVE && shareMember.getState() >= IUser.STATE_ACTIVATED) {
            shareMembership.setState(STATE_ACTIVE);
            shareMembershipRepository.save((ShareMembership) shareMembership);
            log.info("Activated sharemembership [{}] for member [{}]", shareMembership.getUuid(), shareMember.getUuid());
        }

        IDelivery delivery = deliveryRepository.findByDeliveryShareUuidAndRecipient(deliveryShare.getUuid(), shareMember);
        if (delivery == null || delivery.getState() >= DELIVERY_STATE_NOTIFIED
                || deliveryShare.getState() <= SHARE_STATE_WAIT_FOR_REVIEW) {
            return;
        }
        // The recipient of an encrypted share needs the message key as well as the file keys.
        if (deliveryShare.isEncrypted()
                && !accessDescriptorRepository.hasReleasedMessageKey(deliveryShare.getUuid(), shareMember.getUuid())) {
            log.info("Delivery [{}] waits for the release of its message key to [{}]", delivery.getUuid(), shareMember.getUuid());
            return;
        }
        sendDelivery.sendDelivery(delivery, false);
    }
}
