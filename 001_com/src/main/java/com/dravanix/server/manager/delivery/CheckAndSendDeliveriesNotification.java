/*
 * Decides whether the creator of a share membership is told that its delivery to the member can
 * be redistributed, now that the member can receive keys, and sends that mail. Nobody is told
 * when the membership has no known creator, when the creator is the member, or when the creator
 * has no SecuPass to release keys with. It also tells the recipients of a share's deliveries
 * that their delivery has arrived.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMember;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutRedistributableE2EDelivery;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class CheckAndSendDeliveriesNotification {

    private final NotifyAboutRedistributableE2EDelivery notifyAboutRedistributableE2EDelivery;
    private final SendDelivery sendDelivery;

    /**
     * Deliveries without a recipient (the sender's own) are skipped; a share without deliveries
     * (null) sends nothing.
     */
    public void checkAndSendDeliveriesNotification(Set<IDelivery> deliveries, IShare share) {
        if (deliveries == null) {
            log.debug("No deliveries to notify about in share [{}]", share.getUuid());
            return;
        }
        deliveries.forEach(delivery -> sendDelivery.sendDelivery(delivery, false));
    }

    public void checkNotifyAboutRedistributableE2EDelivery(IUser creator, IShareMember shareMember) {
        if (creator == null) {
            log.info("Not notifying about redistribution to member [{}]: no creator known", shareMember.getUuid());
            return;
        }
        if (creator.getUuid().equals(shareMember.getUuid())) {
            log.debug("Not notifying member [{}] about redistribution to itself", shareMember.getUuid());
            return;
        }
        if (!creator.isE2eEnabled()) {
            log.info("Not notifying creator [{}] about redistribution to member [{}]: the creator has no SecuPass",
                    creator.getUuid(), shareMember.getUuid());
            return;
        }
        notifyAboutRedistributableE2EDelivery.notifyAboutRedistributableE2EDelivery(creator, shareMember);
        log.info("Notified creator [{}] that the delivery to member [{}] can be redistributed", creator.getUuid(),
                shareMember.getUuid());
    }
}
