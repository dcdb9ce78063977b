/*
 * Registers a first key pair for a user who does not yet have end-to-end encryption, then releases
 * access descriptors prepared for that user. Keys and the enabled flag are saved, the change is
 * audited, descriptors are created, and pending share memberships are activated. An event is then
 * published pairing each descriptor with the user who sent the message or owns the share, and
 * finally the user is notified. The entry point refuses users who already have encryption enabled,
 * so an existing private key is never overwritten through it.
 */
package com.dravanix.secumails.domain.accessDescriptor.application;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.dto.KeyPairDTO;
import com.dravanix.exception.CannotChangeKeyPairException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IShare;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutSecuPassActivatedService;
import com.dravanix.server.manager.encryption.CreateReleasableAccessDescriptors;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.model.AccessDescriptor;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.delivery.IMessageRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.model.UserReleasableAccessDescriptorsCreated;
import com.dravanix.user.domain.user.model.UserReleasableAccessDescriptorsCreated.UserReleasableAccessDescriptor;
import com.dravanix.util.Assert;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@Log4j2
public class RegisterKeyPair {

    private final FindLoggedInUser findLoggedInUser;
    private final SaveUser saveUser;
    private final CreateReleasableAccessDescriptors createReleasableAccessDescriptors;
    private final IShareManager shareManager;
    private final IMessageRepository messageRepository;
    private final IUserRepository userRepository;
    private final IDeliveryRepository deliveryRepository;
    private final IFileNodeRepository fileNodeRepository;
    private final IShareRepository shareRepository;
    private final DomainEventPublisher eventPublisher;
    private final NotifyAboutSecuPassActivatedService notifyAboutSecuPassActivatedService;
    private final AuditAccountChanged auditAccountChanged;

    /**
     * Fails before any write when encryption is already enabled. The notification is sent only
     * after registration returns without an exception.
     */
    @Transactional
    public void registerKeyPairForLoggedInUser(KeyPairDTO keyPairDTO) throws CannotChangeKeyPairException {
        IUser user = findLoggedInUser.findLoggedInUser();
        Assert.notNull(user, "No logged in user on which the key pair can be set!");
        if (user.isE2eEnabled()) {
            throw new CannotChangeKeyPairException("User already has a SecuPass. User should change SecuPass instead of a registering a new one to avoid data loss!");
        }
        registerKeysOnUserAndCreateReleasableAccessDescriptors(
                user, keyPairDTO.getPublicKeyAsPEM(), keyPairDTO.getEncryptedPrivateKey(), keyPairDTO.getSecuPassGenerationSalt());
        notifyAboutSecuPassActivatedService.notifyAboutSecuPassActivated(user);
    }

    /**
     * Persists the new key pair, creates the releasable access descriptors and activates any
     * pending share memberships of the user <b>in one transaction</b> – after the new public
     * key is stored.
     */
    @Transactional(rollbackFor = CannotChangeKeyPairException.class)
    public void registerKeysOnUserAndCreateReleasableAccessDescriptors(
            IUser user, String publicKey, String encryptedPrivateKey, String saltBase64Encoded) throws CannotChangeKeyPairException {
        // Read before registerKeysOnUser sets the flag, so the audit records the real previous
        // state. On the logged-in path this is always false.
        boolean previousE2eEnabled = user.isE2eEnabled();
        registerKeysOnUser(user, publicKey, encryptedPrivateKey, saltBase64Encoded);
        // Audit trail for security-relevant account changes.
        auditAccountChanged.secuPassEnabledChanged(user.getEmail(), previousE2eEnabled, true);
        // Runs after the keys are saved, so descriptor creation sees the user with its new public
        // key.
        List<AccessDescriptor> createdAccessDescriptors = createReleasableAccessDescriptors.createReleasableAccessDescriptors(user);
        log.info("Created secupass for user [{}] and released access descriptors", user.getUuid());
        shareManager.activatePendingMembershipsAndNotifyCreators(user.getUuid());
        // Published last, so the event reflects both the stored key and the descriptors just
        // created.
        publishCreatedAccessDescriptorsEvent(user, createdAccessDescriptors);
    }

    @Transactional(rollbackFor = CannotChangeKeyPairException.class)
    public void registerKeysOnUser(IUser user, String publicKey, String encryptedPrivateKey, String saltBase64Encoded) throws CannotChangeKeyPairException {
        // Mutates the passed user object before saving it, so callers holding the same instance
        // see the new keys even before the save.
        user.setPublicKey(publicKey);
        user.setPrivateKey(encryptedPrivateKey);
        user.setSecuPassGenerationSalt(saltBase64Encoded);
        user.setE2eEnabled(true);
        this.saveUser.saveUser(user);
        log.info("Registered new keypair for user [{}]", user.getUuid());
    }

    /**
     * Descriptors whose sender cannot be resolved are skipped with a warning. For example, three
     * descriptors with one unresolvable sender yield an event with two entries. If none remain,
     * including when the input is empty, no event is published. UUID.fromString throws
     * IllegalArgumentException on a malformed UUID, which ends the loop.
     */
    private void publishCreatedAccessDescriptorsEvent(IUser user, List<AccessDescriptor> accessDescriptors) {
        List<UserReleasableAccessDescriptor> userReleasableAccessDescriptors = new ArrayList<>();
        for (AccessDescriptor accessDescriptor : accessDescriptors) {
            IUser sender = findSenderUser(accessDescriptor);
            if (sender == null) {
                log.warn("Could not find sender user for access descriptor with UUID {}", accessDescriptor.getAccessibleUuid());
                continue;
            }

            userReleasableAccessDescriptors.add(new UserReleasableAccessDescriptor(
                    UUID.fromString(accessDescriptor.getAccessibleUuid()), UUID.fromString(sender.getUuid())));
        }
        if (userReleasableAccessDescriptors.isEmpty()) {
            log.warn("Could not find any releasable access descriptors for user with UUID {}, skipping event publishing", user.getUuid());
            return;
        }
        // Public key and hash are read from the user after registration, so they are the newly
        // stored ones.
        UserReleasableAccessDescriptorsCreated event = UserReleasableAccessDescriptorsCreated.now(
                UUID.fromString(user.getUuid()), user.getEmail(), user.getPublicKey(),
                user.getPublicKeyHash(), userReleasableAccessDescriptors);
        eventPublisher.publish(event);
    }

    @Nullable
    private IUser findSenderUser(AccessDescriptor accessDescriptor) {
        // For a message, the descriptor's user is the recipient. The sender is taken from the
        // first delivery of that message to that recipient, and only if that sender is an IUser.
        if(messageRepository.findByUuid(accessDescriptor.getAccessibleUuid()) != null) {
            var user = userRepository.findByUuid(accessDescriptor.getUserUuid());
            if (user == null) {
                log.warn("Could not find user with UUID {} for accessible UUID {}", accessDescriptor.getUserUuid(), accessDescriptor.getAccessibleUuid());
                return null;
            }
            IDelivery accessibleDelivery = deliveryRepository.findFirstByMessageUuidAndRecipient(accessDescriptor.getAccessibleUuid(), user);
            if(accessibleDelivery != null && accessibleDelivery.getSender() instanceof IUser sender) {
                return sender;
            }
        } else {
            // For a file, the sender is the member owning the file's share, again only when that
            // member is an IUser.
            var file = fileNodeRepository.findByUuid(accessDescriptor.getAccessibleUuid());
            if (file == null) {
                log.warn("Could not find file or message with UUID {}", accessDescriptor.getAccessibleUuid());
                return null;
            }
            IShare shareForAccessibleUuid = shareRepository.findByShareId(file.getShareId());
            if (shareForAccessibleUuid == null) {
                log.warn("Could not find share with ID {}", file.getShareId());
                return null;
            }
            if (shareForAccessibleUuid.getOwner().getShareMember() instanceof IUser user) {
                return user;
            }
        }

        // Reached when no delivery exists, or when the delivery sender or share owner is not an
        // IUser.
        return null;
    }
}
