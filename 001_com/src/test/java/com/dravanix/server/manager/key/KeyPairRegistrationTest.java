/*
 * Walks one key release through the injected beans, switching the thread's security context
 * between two stored users with logIn. Each helper runs in its own TransactionTemplate call, so
 * its data is committed before later steps read it. The user and encryptedDelivery helpers build
 * the data, the recipient registers a key pair, and pendingFor asks the key manager what is still
 * pending for the owner. Releasing the file key shrinks that list from file and message to the
 * message alone, after which the recipient reads the released key.
 */
package com.dravanix.server.manager.key;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.dto.KeyPairDTO;
import com.dravanix.model.IAccessDescriptor;
import com.dravanix.secumails.domain.accessDescriptor.application.RegisterKeyPair;
import com.dravanix.secumails.domain.delivery.infrastructure.CreateAccessDescriptorFromPartner;
import com.dravanix.server.model.AccessDescriptor;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.DeliveryTemplate;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A recipient of an end-to-end encrypted delivery registers a key pair; the owner then sees the
 * recipient's keys as pending, releases the file's key, and the recipient finds it.
 */
class KeyPairRegistrationTest extends IntegrationTest {

    @Autowired
    private RegisterKeyPair registerKeyPair;
    @Autowired
    private IKeyManager keyManager;
    @Autowired
    private CreateAccessDescriptorFromPartner createAccessDescriptor;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Eight characters of a random UUID. As an instance field it is drawn anew for each test
     * method under JUnit's default per-method lifecycle, which keeps names and addresses distinct
     * between tests.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void aRegisteredRecipientsKeysArePendingForTheOwnerUntilReleased() throws Exception {
        // Only the owner gets a public key and end-to-end encryption; the recipient starts with
        // neither and gets keys only through the registration below.
        User owner = user("owner", "owner public key " + run);
        User recipient = user("recipient", null);
        String[] accessibles = encryptedDelivery(owner, recipient);
        String fileUuid = accessibles[0];
        String messageUuid = accessibles[1];

        logIn(recipient);
        // Registered as the logged-in recipient; the account read back afterwards carries the
        // public key hash that the owner binds the released file key to.
        registerKeyPair.registerKeyPairForLoggedInUser(new KeyPairDTO("encrypted private key", "recipient public key " + run, "salt"));
        String recipientKeyHash = userRepository.findByUuid(recipient.getUuid()).getPublicKeyHash();

        logIn(owner);
        // Neither accessible has a descriptor for the recipient yet, so both the file and the
        // message come back.
        assertThat(pendingFor(owner)).containsExactlyInAnyOrder(fileUuid, messageUuid);
        // Called as the owner, it creates a descriptor for the recipient's uuid and key hash on
        // the file alone, so only the file leaves the pending list.
        createAccessDescriptor.createAccessDescriptorWithAccessibleProxyUuid(recipient.getUuid(), "file key for the recipient",
                recipientKeyHash, fileUuid);
        assertThat(pendingFor(owner)).containsExactly(messageUuid);

        logIn(recipient);
        // Runs as the recipient; the key returned must be the exact string the owner stored, which
        // shows the lookup finds the owner's release.
        String released = transactionTemplate.execute(_ -> keyManager.findAccessDescriptorForAccessibleByAccessibleUuidAndLoggedInUser(fileUuid)
                .getAccessKey());
        assertThat(released).isEqualTo("file key for the recipient");
    }

    private List<String> pendingFor(User owner) {
        return transactionTemplate.execute(_ -> keyManager.findPendingAccessDescriptorsForLoggedInUser(userRepository.findByUuid(owner.getUuid()))
                .stream().map(IAccessDescriptor::getAccessibleUuid).toList());
    }

    /**
     * A level-30 delivery share of the owner with one file and a delivery of one message to the
     * recipient, whom the owner made a member of the share.
     */
    private String[] encryptedDelivery(User owner, User recipient) {
        return transactionTemplate.execute(_ -> {
            // Reloads both users into this transaction, since the instances passed in come from
            // earlier transactions that have already finished.
            User sender = entityManager.find(User.class, owner.getId());
            User receiver = entityManager.find(User.class, recipient.getId());
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 30, 0L);
            share.setCreatedBy(owner.getUuid());
            share.setState(27);
            ShareMembership ownership = membership(share, sender, true);
            share.setOwner(ownership);
            ShareMembership membership = membership(share, receiver, false);
            // the owner invited the recipient, and holds the key of the message
            membership.setCreatedBy(owner.getUuid());
            Message message = new Message("Secret " + run, "Encrypted.");
            entityManager.persist(message);
            share.setDeliveryTemplate(new DeliveryTemplate(message, "en", List.of(recipient.getAddress())));
            // The only message descriptor is the owner's, bound to the sender's stored key hash;
            // none exists for the recipient, so the message stays pending.
            entityManager.persist(new AccessDescriptor(owner.getUuid(), "message key of the owner", sender.getPublicKeyHash(), message.getUuid()));
            Delivery delivery = new Delivery();
            delivery.setSender(sender);
            delivery.setRecipient(receiver);
            delivery.setMessage(message);
            delivery.setState(10);
            // The delivery is never persisted directly; it reaches the database only through the
            // share's persist below, relying on the share's mapping cascading to its deliveries.
            share.getDeliveries().add(delivery);
            entityManager.persist(share);
            entityManager.persist(ownership);
            entityManager.persist(membership);
            // Flushes the share before the file is built, since the file refers to it only through
            // the share's id and uuid.
            entityManager.flush();
            FileNode file = new FileNode("secret.bin", 16L, System.currentTimeMillis());
            file.setShareId(share.getId());
            file.setParentUuid(share.getUuid());
            file.setState(3);
            entityManager.persist(file);
            return new String[] {file.getUuid(), message.getUuid()};
        });
    }

    /**
     * Links the membership both ways, pointing it at the share and adding it to the share's
     * collection; the owner flag also picks the state.
     */
    private static ShareMembership membership(DeliveryShare share, User member, boolean owner) {
        ShareMembership membership = new ShareMembership();
        membership.setShare(share);
        membership.setShareMember(member);
        membership.setOwner(owner);
        membership.setState(owner ? 30 : 10);
        share.getShareMemberships().add(membership);
        return membership;
    }

    private User user(String name, String publicKey) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            if (publicKey != null) {
                try {
                    user.setPublicKey(publicKey);
                } catch (Exception e) {
                    // Rethrown unchecked because the transaction callback's method declares no
                    // checked exceptions.
                    throw new IllegalStateException(e);
                }
                user.setE2eEnabled(true);
            }
            return userRepository.save(user);
        });
    }

    private static void logIn(User user) {
        LoggedIn.as(user, List.of("ROLE_SENDER"));
    }
}
