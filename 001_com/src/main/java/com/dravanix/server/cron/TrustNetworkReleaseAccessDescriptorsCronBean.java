/*
 * Hands the keyless (pending) access descriptors that only a peer server can release back to that
 * peer's side. A delivery share that a peer forwarded here is owned by the peer's mirror user, so
 * when its recipient registers a key pair, the keys of its encrypted files must come from the
 * sender at the peer. For every peer with a mirror user, the job asks the key manager for the
 * descriptors pending for that releaser and, per recipient, publishes a
 * UserReleasableAccessDescriptorsCreated naming the recipient's current public key and hash and
 * each waiting accessible with the mirror user as its sender: the same domain event RegisterKeyPair
 * raises when the descriptors are first prepared, so a descriptor still without a key is handed on
 * again on every run until the peer released it (through CreateAccessDescriptorFromPartner).
 * Descriptors made for an older public key of the recipient are left out. A server that opted out
 * of the trust networks skips the job. The build has no call that carries keys to a peer
 * (PeerEventPayload has no such event) and no listener of this event yet: the job hands the
 * descriptors to the event, and the peer is reached once a listener forwards it.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.key.IKeyManager;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerRepository;
import com.dravanix.user.domain.user.model.UserReleasableAccessDescriptorsCreated;
import com.dravanix.user.domain.user.model.UserReleasableAccessDescriptorsCreated.UserReleasableAccessDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class TrustNetworkReleaseAccessDescriptorsCronBean extends AbstractExecuteCronBean {

    private final NetworkPeerRepository networkPeerRepository;
    private final IUserRepository userRepository;
    private final IKeyManager keyManager;
    private final DomainEventPublisher domainEventPublisher;
    private final LoadConfigService loadConfigService;

    @Override
    public boolean isEnabled() {
        return !loadConfigService.loadValueBooleanPrimitive(TrustNetworkRetryForwardingCronBean.OPTED_OUT);
    }

    @Override
    public void doExecute() {
        for (String peerUserUuid : networkPeerRepository.findAllMirrorUserUuids()) {
            // Each peer in its own transaction: one failing peer does not hold back the others.
            try {
                executeInTransaction(() -> handOverPendingOf(peerUserUuid), TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            } catch (Exception e) {
                log.error("Could not hand the pending access descriptors of peer user [{}] on, continuing with the next peer",
                        peerUserUuid, e);
            }
        }
    }

    private void handOverPendingOf(String peerUserUuid) {
        final IUser peerUser = userRepository.findByUuid(peerUserUuid);
        if (peerUser == null) {
            log.warn("The mirror user [{}] of a trust-network peer does not exist", peerUserUuid);
            return;
        }
        final Map<String, List<IAccessDescriptor>> pendingByRecipient = keyManager.findPendingAccessDescriptorsForLoggedInUser(peerUser)
                .stream()
                .filter(descriptor -> !peerUserUuid.equals(descriptor.getUserUuid()))
                .collect(Collectors.groupingBy(IAccessDescriptor::getUserUuid, LinkedHashMap::new, Collectors.toList()));
        pendingByRecipient.forEach((recipientUuid, descriptors) -> handOver(peerUserUuid, recipientUuid, descriptors));
    }

    private void handOver(String peerUserUuid, String recipientUuid, List<IAccessDescriptor> descriptors) {
        final IUser recipient = userRepository.findByUuid(recipientUuid);
        if (recipient == null || recipient.getPublicKey() == null || recipient.getPublicKeyHash() == null) {
            return;
        }
        final List<UserReleasableAccessDescriptor> releasable = descriptors.stream()
                .filter(descriptor -> Objects.equals(descriptor.getPublicKeyHash(), recipient.getPublicKeyHash()))
                .map(IAccessDescriptor::getAccessibleUuid)
                .distinct()
                .map(accessibleUuid -> new UserReleasableAccessDescriptor(UUID.fromString(accessibleUuid), UUID.fromString(peerUserUuid)))
                .toList();
        if (releasable.isEmpty()) {
            return;
        }
        domainEventPublisher.publish(UserReleasableAccessDescriptorsCreated.now(UUID.fromString(recipientUuid),
                recipient.getEmail(), recipient.getPublicKey(), recipient.getPublicKeyHash(), releasable));
        log.info("Handed #{} pending access descriptors of user [{}] on to the peer of mirror user [{}]",
                releasable.size(), recipientUuid, peerUserUuid);
    }
}
