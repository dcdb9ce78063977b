/*
 * Reacts to a user's SecuPass reset and loads that user's open forwarded encrypted deliveries
 * exactly once. The same list goes first to the batched invalidation and then to the publishing
 * step. Each invalidation batch commits on its own, so if a later batch throws, the earlier
 * batches stay invalidated and nothing is published. Publishing reduces the list to distinct share
 * and peer pairs and resolves a peer user for each pair. Only events actually handed to the
 * publisher are counted.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.persistence.delivery.ForwardedEncryptedDelivery;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.trust_networks.domain.common.infrastructure.TrustNetworkAvailability;
import com.dravanix.trust_networks.domain.peer.model.PeerId;
import com.dravanix.trust_networks.domain.user.application.CreatePeerUserService;
import com.dravanix.trust_networks.domain.user.model.PeerUser;
import com.dravanix.trust_networks.peer_event.PeerEventPayload;
import com.dravanix.trust_networks.peer_event.PeerEventPublisher;
import com.dravanix.user.domain.user.model.UserSecuPassReset;

import io.vavr.control.Either;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * After a user's SecuPass is reset, invalidates the user's still-open forwarded encrypted deliveries
 * and publishes a sender-SecuPass-reset peer event for every distinct (share, peer) pair among them.
 *
 * <p>Runs asynchronously {@code AFTER_COMMIT} of the {@link UserSecuPassReset} event. The affected
 * deliveries are invalidated in batches, each in its own new transaction; then one peer event per
 * distinct share and peer is published, addressed to the peer user resolved for that peer.
 * Gated by {@link TrustNetworkAvailability#isSenderSecuPassResetEnabled()}.
 */
@Log4j2
@Service
public class PublishFtnSenderSecuPassResetPeerEvents {

    /** Batch size for bulk invalidation, keeping each invalidation transaction short. */
    private static final int BATCH_SIZE = 200;

    /** Delivery state the affected deliveries are set to. */
    private static final int INVALIDATED_STATE = 45;

    /**
     * Used both for the initial query of open forwarded deliveries and for loading and saving each
     * invalidation batch.
     */
    private final IDeliveryRepository deliveryRepository;
    private final CreatePeerUserService createPeerUserService;
    private final PeerEventPublisher peerEventPublisher;
    private final LoadConfigService loadConfigService;
    private final TrustNetworkAvailability availability;
    /**
     * In production wiring this always carries REQUIRES_NEW propagation, so each batch commits
     * independently; the package-private constructor lets tests pass any template.
     */
    private final TransactionTemplate transactionTemplate;

    /**
     * Spring entry point: it wraps the transaction manager in a REQUIRES_NEW template and
     * delegates, so production and tests share one field assignment path.
     */
    @Autowired
    public PublishFtnSenderSecuPassResetPeerEvents(IDeliveryRepository deliveryRepository,
                                                   CreatePeerUserService createPeerUserService,
                                                   PeerEventPublisher peerEventPublisher,
                                                   LoadConfigService loadConfigService,
                                                   TrustNetworkAvailability availability,
                                                   PlatformTransactionManager transactionManager) {
        this(deliveryRepository, createPeerUserService, peerEventPublisher,
                loadConfigService, availability, buildRequiresNewTemplate(transactionManager));
    }

    /** Package-private for direct instantiation in unit tests. */
    PublishFtnSenderSecuPassResetPeerEvents(IDeliveryRepository deliveryRepository,
                                            CreatePeerUserService createPeerUserService,
                                            PeerEventPublisher peerEventPublisher,
                                            LoadConfigService loadConfigService,
                                            TrustNetworkAvailability availability,
                                            TransactionTemplate transactionTemplate) {
        this.deliveryRepository = deliveryRepository;
        this.createPeerUserService = createPeerUserService;
        this.peerEventPublisher = peerEventPublisher;
        this.loadConfigService = loadConfigService;
        this.availability = availability;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * REQUIRES_NEW suspends any surrounding transaction, so every executeWithoutResult call opens,
     * commits or rolls back its own transaction.
     */
    private static TransactionTemplate buildRequiresNewTemplate(PlatformTransactionManager transactionManager) {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return template;
    }

    /**
     * Runs on the executor bean named boundedEventTaskExecutor. AFTER_COMMIT means a rolled-back
     * reset never reaches this method. fallbackExecution lets it still fire when the event is
     * published outside any transaction.
     */
    @Async("boundedEventTaskExecutor")
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onUserSecuPassReset(UserSecuPassReset event) {
        // The feature gate is checked first, so when it is disabled not even the repository query
        // runs.
        if (!availability.isSenderSecuPassResetEnabled()) {
            return;
        }
        // The repository query takes the sender UUID as a string, so the event's UUID is converted
        // once and reused for logging.
        final String userUuid = event.getUserUuid().toString();
        final List<ForwardedEncryptedDelivery> forwarded =
                deliveryRepository.findOpenForwardedEncryptedDeliveriesBySenderUuid(userUuid);
        // With no open forwarded deliveries there is nothing to invalidate or publish, and no
        // summary is logged.
        if (forwarded.isEmpty()) {
            return;
        }
        // Invalidate locally first (short, batch-sized transactions), then publish per share+peer.
        invalidateForwardedDeliveries(forwarded);
        // Pairs are derived from the in-memory list as loaded before invalidation, not re-read, so
        // the invalidated state does not affect which events go out.
        final int published = publishPerShareAndPeer(forwarded);
        log.info("SecuPass reset of user [{}] affected #{} forwarded encrypted deliveries; "
                        + "published #{} sender-SecuPass-reset peer event(s)",
                userUuid, forwarded.size(), published);
    }

    /** Sets the state of all affected deliveries to the invalidated state in batches. */
    private void invalidateForwardedDeliveries(List<ForwardedEncryptedDelivery> forwarded) {
        // Ids keep the list's order and duplicates are not removed before batching.
        final var deliveryIds = forwarded.stream()
                .map(ForwardedEncryptedDelivery::deliveryId).toList();
        // Example with 450 ids: batches cover indexes 0 to 199, 200 to 399 and 400 to 449;
        // Math.min clamps the last batch to 50 ids.
        for (int i = 0; i < deliveryIds.size(); i += BATCH_SIZE) {
            // subList is a view of deliveryIds, which is not modified while the loop runs.
            final var batch = deliveryIds.subList(i, Math.min(i + BATCH_SIZE, deliveryIds.size()));
            transactionTemplate.executeWithoutResult(status -> {
                // Only the entities returned here are updated; an id that yields no entity is
                // skipped without any report.
                final List<Delivery> deliveries = deliveryRepository.findAllById(batch);
                // The state is overwritten with 45 regardless of each delivery's current state.
                deliveries.forEach(d -> d.setState(INVALIDATED_STATE));
                deliveryRepository.saveAll(deliveries);
            });
        }
    }

    /** Publishes one event per distinct (share, peer) pair; returns the number published. */
    private int publishPerShareAndPeer(List<ForwardedEncryptedDelivery> forwarded) {
        // The base URL is read once per reset and shared by every event published for it.
        final String originUrl = loadConfigService.loadValueString("dravanix.base.url");
        // The record's equals and hashCode drop duplicate pairs while keeping first-seen order.
        // Example: deliveries (S1,P1), (S1,P1), (S1,P2) yield two targets and at most two events.
        final Set<ShareAndPeer> targets = new LinkedHashSet<>();
        // The share UUID arrives as a string and is parsed here; the peer UUID is used as given.
        forwarded.forEach(d -> targets.add(new ShareAndPeer(UUID.fromString(d.deliveryShareUuid()), d.peerUuid())));

        int published = 0;
        // A target whose peer user cannot be resolved is skipped without stopping the rest, so the
        // returned count equals the number of successful publishes.
        for (ShareAndPeer target : targets) {
            if (publish(target, originUrl)) {
                published++;
            }
        }
        return published;
    }

    /** Publishes the event for one target to its peer user; returns true if published. */
    private boolean publish(ShareAndPeer target, String originUrl) {
        // getOrCreate may create the peer user on demand; a Left result's content is not
        // inspected, only logged as a failure.
        final Either<?, PeerUser> mirrorUser = createPeerUserService.getOrCreate(PeerId.from(target.peerUuid()));
        // An unresolved peer is not retried and is not counted.
        if (mirrorUser.isLeft()) {
            log.warn("Could not resolve peer user for peer [{}], cannot publish sender SecuPass reset for share [{}]",
                    target.peerUuid(), target.shareUuid());
            return false;
        }
        // The event is addressed to the resolved peer user's id and stamped with the time of
        // publishing. It carries the share UUID and this server's base URL.
        peerEventPublisher.publishEvent(mirrorUser.get().getUserId().getId(),
                UniformPreciseTime.now(),
                new PeerEventPayload.SenderSecuPassReset(target.shareUuid(), originUrl));
        log.info("Published sender SecuPass reset for share [{}] to peer [{}]", target.shareUuid(), target.peerUuid());
        return true;
    }

    /**
     * Value equality over both components is what makes the LinkedHashSet deduplicate by share and
     * peer together.
     */
    private record ShareAndPeer(UUID shareUuid, UUID peerUuid) {}
}
