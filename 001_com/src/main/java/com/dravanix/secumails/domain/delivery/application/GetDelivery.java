/*
 * Hands out a delivery to the caller who asks for it by uuid, or says why not. A delivery of a
 * share with the lowest security level (stored 0) is open to whoever holds its uuid, anonymous
 * callers included, as the anonymous download registration hands that uuid out. Any other
 * delivery is only handed to a logged-in user who is its recipient, its sender or the owner of its
 * share.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.model.DeliveryDomainErrorCode;
import com.dravanix.secumails.domain.delivery.model.DeliveryError;
import com.dravanix.server.manager.delivery.FindDeliveryShareByDelivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.util.SecurityUtil;

import io.vavr.control.Either;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Log4j2
public class GetDelivery {

    /**
     * Stored security level of a share that requires no authentication.
     */
    private static final int SECURITY_LEVEL_NONE = 0;

    private final IDeliveryRepository deliveryRepository;
    private final FindDeliveryShareByDelivery findDeliveryShareByDelivery;

    /**
     * The delivery, or DELIVERY_NOT_FOUND for an unknown uuid (or one of a delivery no share
     * holds), or USER_CANT_ACCESS_DELIVERY when the user (null or anonymous for callers who are
     * not logged in) may not have it.
     */
    @Transactional(readOnly = true)
    public Either<DeliveryError, IDelivery> findDelivery(String deliveryUuid, IUser user) {
        IDelivery delivery = deliveryUuid == null ? null : deliveryRepository.findByUuid(deliveryUuid);
        IDeliveryShare deliveryShare = delivery == null ? null : findDeliveryShareByDelivery.findDeliveryShareByDelivery(deliveryUuid);
        if (deliveryShare == null) {
            log.debug("No delivery [{}] found", deliveryUuid);
            return Result.fail(new DeliveryError(DeliveryDomainErrorCode.DELIVERY_NOT_FOUND));
        }
        if (deliveryShare.getSecurityLevel() == SECURITY_LEVEL_NONE || isParticipant(delivery, deliveryShare, user)) {
            return Result.success(delivery);
        }
        log.info("User [{}] may not access delivery [{}]", user == null ? null : user.getUuid(), deliveryUuid);
        return Result.fail(new DeliveryError(DeliveryDomainErrorCode.USER_CANT_ACCESS_DELIVERY));
    }

    private static boolean isParticipant(IDelivery delivery, IDeliveryShare deliveryShare, IUser user) {
        if (user == null || SecurityUtil.isAnonymousUser(user)) {
            return false;
        }
        boolean recipient = delivery.getRecipient() != null && Objects.equals(delivery.getRecipient().getUuid(), user.getUuid());
        IShareMembership owner = deliveryShare.getOwner();
        boolean shareOwner = owner != null && owner.getShareMember() != null
                && Objects.equals(owner.getShareMember().getUuid(), user.getUuid());
        return recipient || delivery.isSender(user) || shareOwner;
    }
}
