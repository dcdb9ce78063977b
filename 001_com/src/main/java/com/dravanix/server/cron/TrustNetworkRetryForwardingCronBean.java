/*
 * Retries the trust-network forwarding of delivery shares whose forwarded deliveries still wait
 * for their partner: a forwarded delivery (no local recipient, a remote recipient address) stays
 * in state 0 until the partner answered (ForwardedDeliveryAdapter moves it to 10). For every share
 * that is not being deleted and holds such a delivery, the job publishes the share's
 * DeliveryShareReadyEvent again, the event the forwarding to peer servers starts from; creating a
 * forwarded delivery is idempotent on share and address, so a repeated forwarding reuses the rows.
 * A server that opted out of the trust networks skips the job. The forwarding that listens to the
 * event is not in the build yet: until it is, the job only publishes (and the event log records)
 * the retries.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.trust_networks.forwarding.event.DeliveryShareReadyEvent;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class TrustNetworkRetryForwardingCronBean extends AbstractExecuteCronBean {

    static final String OPTED_OUT = "dravanix.trustnetworks.opted.out";

    /** State of a forwarded delivery whose partner has not answered yet. */
    private static final int WAITING_FOR_PARTNER = 0;

    /** Share state from which a share is being deleted and is no longer forwarded. */
    private static final int DELETING = 30;

    private static final String SHARES_WAITING_FOR_PARTNER = "select distinct share.uuid "
            + "from DeliveryShare share join share.deliveries dlv "
            + "where dlv.recipient is null and dlv.remoteRecipientEmail is not null "
            + "and dlv.state = :waiting and share.state < :deleting";

    private final EntityManager entityManager;
    private final DomainEventPublisher domainEventPublisher;
    private final LoadConfigService loadConfigService;

    @Override
    public boolean isEnabled() {
        return !loadConfigService.loadValueBooleanPrimitive(OPTED_OUT);
    }

    @Override
    public void doExecute() {
        final List<String> shareUuids = entityManager.createQuery(SHARES_WAITING_FOR_PARTNER, String.class)
                .setParameter("waiting", WAITING_FOR_PARTNER)
                .setParameter("deleting", DELETING)
                .getResultList();
        if (shareUuids.isEmpty()) {
            return;
        }
        log.info("Retrying the forwarding of #{} delivery shares waiting for their partner", shareUuids.size());
        for (String shareUuid : shareUuids) {
            if (Thread.currentThread().isInterrupted()) {
                log.warn("Cron job interrupted, the remaining shares are retried by a later run");
                return;
            }
            // One failing share does not keep the others from being retried.
            try {
                domainEventPublisher.publish(new DeliveryShareReadyEvent(UUID.fromString(shareUuid)));
            } catch (Exception e) {
                log.error("Could not retry the forwarding of delivery share [{}], continuing with the next", shareUuid, e);
            }
        }
    }
}
