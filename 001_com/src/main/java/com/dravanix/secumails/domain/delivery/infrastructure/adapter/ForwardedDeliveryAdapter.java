/*
 * Creates and updates forwarded deliveries, the delivery rows that carry a delivery share's
 * message to one remote recipient address. createForPeer and createOverConnection share one path,
 * which reuses an existing row for the same share and address or else creates one.
 * recordPartnerAnswer and its variant move a row to sent and may publish a PeerExchanged event,
 * createForPastSend backfills a row that is already sent, and isForwardedToRecipient checks
 * whether a forward exists. Every writing entry point except createForPastSend runs in its own new
 * transaction, so its result is committed independently of the caller's.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.adapter;

import com.dravanix.model.ISender;
import com.dravanix.secumails.domain.delivery.infrastructure.CreateForwardedDelivery;
import com.dravanix.secumails.domain.delivery.infrastructure.CreateForwardedDeliveryForPastSend;
import com.dravanix.secumails.domain.delivery.infrastructure.IsForwardedToRecipient;
import com.dravanix.server.manager.delivery.IDeliveryNoCycleManager;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.trust_networks.domain.peer.model.EmailDomain;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeer;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeers;
import com.dravanix.trust_networks.domain.peer.model.PeerExchanged;
import com.dravanix.trust_networks.domain.peer.model.PeerId;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Forwarded deliveries: delivery rows of a delivery share for one remote recipient,
 * optionally tagged with the peer they are forwarded to.
 *
 * <p>A new forwarded delivery starts in state {@code 0}; once the partner answered it
 * is moved to state {@code 10} (sent).
 */
@Component
@AllArgsConstructor(access = lombok.AccessLevel.PUBLIC)
@Log4j2
public class ForwardedDeliveryAdapter implements CreateForwardedDelivery, CreateForwardedDeliveryForPastSend, IsForwardedToRecipient {

    private final ApplicationEventPublisher eventPublisher;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final IDeliveryNoCycleManager deliveryNoCycleManager;
    private final IDeliveryRepository deliveryRepository;
    /**
     * Used only to resolve a peer's url when an exchange event is published.
     */
    private final NetworkPeers networkPeers;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public UUID createForPeer(final UUID deliveryShareUuid,
                              final String remoteRecipientEmail,
                              final UUID peerUuid) {
        // Unlike createOverConnection, a peer link must name its peer, so a null peerUuid fails
        // here before anything is read.
        Objects.requireNonNull(peerUuid, "peerUuid must not be null for a peer link");
        return createForwarded(deliveryShareUuid, remoteRecipientEmail, peerUuid);
    }

    /**
     * Creates a forwarded delivery of the given delivery share for a remote recipient
     * over a connection, unattributed to any peer.
     * Idempotent on (share, remote recipient).
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public UUID createOverConnection(final UUID deliveryShareUuid, final String remoteRecipientEmail) {
        return createForwarded(deliveryShareUuid, remoteRecipientEmail, null);
    }

    /**
     * Shared by both creation entry points; the caller's REQUIRES_NEW transaction covers the share
     * read, the duplicate check and the save together.
     */
    private UUID createForwarded(final UUID deliveryShareUuid,
                                 final String remoteRecipientEmail,
                                 final @Nullable UUID peerUuid) {
        Objects.requireNonNull(remoteRecipientEmail, "remoteRecipientEmail must not be null");
        // A missing share raises IllegalArgumentException here, whereas createForPastSend skips it
        // without an error.
        final IDeliveryShare deliveryShare = deliveryShareRepository.findByUuidForUpdate(deliveryShareUuid.toString())
                .orElse(null);
        if (deliveryShare == null) {
            throw new IllegalArgumentException("Delivery share [%s] does not exist".formatted(deliveryShareUuid));
        }
        final Optional<?> existing = deliveryRepository.findForwardedByShareUuidAndRemoteRecipientEmail(
                deliveryShareUuid.toString(), remoteRecipientEmail);
        if (existing.isPresent()) {
            // An existing delivery tagged with another peer is retagged to the given one.
            final Delivery delivery = (Delivery) existing.get();
            // A null peerUuid never clears an existing tag. For a row tagged P1, a call with P2
            // retags and saves it, while a call with P1 or null leaves it untouched and only
            // returns its uuid.
            if (peerUuid != null && !peerUuid.equals(delivery.getPeerUuid())) {
                log.info("Forwarded delivery [{}] now forwards to a different peer, retagging it", delivery.getUuid());
                delivery.setPeerUuid(peerUuid);
                deliveryRepository.save(delivery);
            }
            log.debug("Forwarded delivery for share [{}] and its forwarded recipient already exists", deliveryShareUuid);
            return UUID.fromString(delivery.getUuid());
        }
        // The delivery is created from the share's template message, with the owner's member as
        // sender; a result that is not a Delivery ends in IllegalStateException after
        // createDelivery has already run.
        if (deliveryNoCycleManager.createDelivery(
                deliveryShare, null, (ISender) deliveryShare.getOwner().getShareMember(),
                deliveryShare.getDeliveryTemplate().getMessage(), true) instanceof Delivery delivery) {
            // The delivery belongs to the creator of the share.
            delivery.setCreatedBy(deliveryShare.getCreatedBy());
            // Later lookups by share and address match on this remote address, and markSent uses
            // it to derive the domain of an exchange.
            delivery.setRemoteRecipientEmail(remoteRecipientEmail);
            // Peer-link forwards carry the linked peer; connection forwards leave it untagged.
            delivery.setPeerUuid(peerUuid);
            delivery.setState(0);
            deliveryRepository.save(delivery);
            return UUID.fromString(delivery.getUuid());
        }
        throw new IllegalStateException("Created delivery is not of type Delivery");
    }

    /**
     * A read-only check that passes the peer uuid through unchanged, null included; which rows a
     * null peer matches is decided by the repository query.
     */
    @Transactional(readOnly = true)
    public boolean isForwardedToRecipient(final UUID accessibleUuid,
                                          final String remoteRecipientEmail,
                                          final @Nullable UUID peerUuid) {
        return deliveryRepository.existsForwardedByAccessibleUuidAndRemoteRecipientEmail(
                accessibleUuid.toString(), remoteRecipientEmail, peerUuid);
    }

    @Override
    /**
     * Marks the forwarded delivery as successfully forwarded, stores the remote delivery
     * uuid and, when the delivery is tagged with a peer and a remote recipient, publishes
     * a {@link PeerExchanged} event.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordPartnerAnswer(final UUID localDeliveryUuid, final UUID remoteDeliveryUuid) {
        // This variant requires a remote uuid; recordPartnerAnswerWithoutDelivery passes null
        // instead, which keeps any remote uuid already stored.
        Objects.requireNonNull(remoteDeliveryUuid, "remoteDeliveryUuid must not be null");
        markSent(localDeliveryUuid, remoteDeliveryUuid);
    }

    @Override
    /** Marks a forwarded delivery as successfully forwarded without a remote delivery uuid. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordPartnerAnswerWithoutDelivery(final UUID localDeliveryUuid) {
        markSent(localDeliveryUuid, null);
    }

    private void markSent(final UUID localDeliveryUuid, final @Nullable UUID remoteDeliveryUuid) {
        // A missing row, or one that is not a Delivery, is only logged, so an answer for an
        // unknown delivery does not fail the caller.
        final Optional<?> updated = deliveryRepository.findByUuidForUpdate(localDeliveryUuid.toString());
        if (updated.isEmpty() || !(updated.get() instanceof Delivery delivery)) {
            log.warn("No forwarded delivery [{}] to record a partner answer on", localDeliveryUuid);
            return;
        }
        if (remoteDeliveryUuid != null) {
            delivery.setRemoteDeliveryUuid(remoteDeliveryUuid);
        }
        // The state is only ever raised: 0 becomes 10, while a row already at 10 or higher keeps
        // its value.
        if (delivery.getState() < 10) {
            delivery.setState(10);
        }
        deliveryRepository.save(delivery);
        // Only deliveries tagged with a peer and a remote recipient record an exchange.
        if (delivery.getPeerUuid() != null && delivery.getRemoteRecipientEmail() != null) {
            recordExchange(delivery.getPeerUuid(), delivery.getRemoteRecipientEmail());
        }
    }

    /**
     * Uses the default propagation, so unlike the other writers it joins the caller's transaction
     * when one exists.
     */
    @Transactional
    /**
     * Finds or creates the forwarded delivery for (share, remote recipient) of an already
     * sent message and marks it sent, in one transaction. Skipped without error when the
     * share is missing or being deleted.
     */
    public Optional<UUID> createForPastSend(final UUID deliveryShareUuid,
                                            final String remoteRecipientEmail,
                                            final long sentAtMillis) {
        final IDeliveryShare deliveryShare = deliveryShareRepository.findByUuidForUpdate(deliveryShareUuid.toString())
                .orElse(null);
        // Shares in state 30 or above are skipped like missing ones, returning empty instead of
        // throwing.
        if (deliveryShare == null || deliveryShare.getState() >= 30) {
            log.info("Skipping the forwarded delivery backfill for delivery share [{}]: share is missing or being deleted",
                    deliveryShareUuid);
            return Optional.empty();
        }
        final Optional<?> existing = deliveryRepository.findForwardedByShareUuidAndRemoteRecipientEmail(
                deliveryShareUuid.toString(), remoteRecipientEmail);
        if (existing.isPresent()) {
            // An existing row is returned as it is, without raising its state or setting its
            // creation date.
            return Optional.of(UUID.fromString(((Delivery) existing.get()).getUuid()));
        }
        if (deliveryNoCycleManager.createDelivery(
                deliveryShare, null, (ISender) deliveryShare.getOwner().getShareMember(),
                deliveryShare.getDeliveryTemplate().getMessage(), true) instanceof Delivery delivery) {
            // Compared with createForwarded, no peer uuid is set here, the state starts at 10 and
            // the creation date is the original send time; this path publishes no exchange event.
            delivery.setCreatedBy(deliveryShare.getCreatedBy());
            delivery.setRemoteRecipientEmail(remoteRecipientEmail);
            // The message was already sent, so the delivery is created as sent.
            delivery.setState(10);
            delivery.setCreatedDate(sentAtMillis);
            deliveryRepository.save(delivery);
            return Optional.of(UUID.fromString(delivery.getUuid()));
        }
        throw new IllegalStateException("Created delivery is not of type Delivery");
    }

    // Publishes a sent exchange between the recipient's domain and the peer, if both are known.
    private void recordExchange(final UUID peerUuid, final String remoteRecipientEmail) {
        final Optional<EmailDomain> recipientDomain = EmailDomain.ofAddress(remoteRecipientEmail);
        final Optional<NetworkPeer> peer = networkPeers.getByUuid(PeerId.from(peerUuid));
        // If EmailDomain cannot extract a domain from the address, or networkPeers does not know
        // the peer uuid, the method ends without an event.
        if (recipientDomain.isEmpty() || peer.isEmpty()) {
            return;
        }
        // The event time is the moment of publishing, not the time the delivery was created or
        // sent.
        eventPublisher.publishEvent(PeerExchanged.sent(recipientDomain.get().getValue(), peer.get().url(), Instant.now()));
    }

}
