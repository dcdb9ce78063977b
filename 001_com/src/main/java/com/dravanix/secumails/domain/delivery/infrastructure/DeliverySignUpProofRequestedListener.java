/*
 * Sends the sign-up proof for a delivery when a DeliverySignUpProofRequested event is published,
 * but only after the publishing transaction commits, and on the bounded async executor. Each
 * delivery uuid has its own distributed token bucket. A request that finds no token is logged and
 * dropped, and send failures are logged rather than rethrown.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import com.dravanix.secumails.domain.delivery.application.SendDeliverySignUpProof;
import com.dravanix.secumails.domain.delivery.model.DeliverySignUpProofRequested;

import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.distributed.proxy.ProxyManager;

import java.util.Locale;
import java.util.function.Supplier;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@Log4j2
public class DeliverySignUpProofRequestedListener {

    private final SendDeliverySignUpProof sendDeliverySignUpProof;
    private final ProxyManager<String> proxyManager;
    private final Supplier<BucketConfiguration> limitConfiguration;

    public DeliverySignUpProofRequestedListener(
            SendDeliverySignUpProof sendDeliverySignUpProof,
            @Qualifier(DeliverySignUpProofRateLimitingConfiguration.PROXY_MANAGER) ProxyManager<String> proxyManager,
            @Qualifier(DeliverySignUpProofRateLimitingConfiguration.LIMIT_CONFIGURATION) Supplier<BucketConfiguration> limitConfiguration
    ) {
        this.sendDeliverySignUpProof = sendDeliverySignUpProof;
        this.proxyManager = proxyManager;
        this.limitConfiguration = limitConfiguration;
    }

    @Async("boundedEventTaskExecutor")
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void handle(DeliverySignUpProofRequested event) {
        final String deliveryUuid = event.deliveryUuid();
        // A rejected request is neither queued nor retried, so that event has no further effect.
        if (isLimitExceeded(deliveryUuid)) {
            log.info("Rate limit exceeded for delivery signup proof of delivery [{}]", deliveryUuid);
            return;
        }
        try {
            sendDeliverySignUpProof.send(deliveryUuid);
        } catch (RuntimeException e) {
            log.error("Could not send delivery signup proof for delivery [{}]", deliveryUuid, e);
        }
    }

    private boolean isLimitExceeded(String deliveryUuid) {
        // Lower-casing with Locale.ROOT makes uuids that differ only in letter case share one
        // bucket; tryConsume(1) takes one token and returns false when none is left, so false
        // means the limit is reached.
        return !proxyManager.builder()
                .build(deliveryUuid.toLowerCase(Locale.ROOT), limitConfiguration)
                .tryConsume(1);
    }

}
