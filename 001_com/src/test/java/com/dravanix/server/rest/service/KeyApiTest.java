/*
 * Integration test that walks the key endpoints in the order they depend on each other: the
 * recipient registers a key pair, the owner reads the recipient's public key and posts a file key
 * for the recipient, and the recipient reads that file key back. The helpers seed the database
 * directly: user saves an account, with a public key only for the owner, and encryptedDelivery
 * builds a share with memberships, a message, a delivery and one file, returning the file uuid
 * used in the URLs. The public key hash is not computed in the test; it is read from the stored
 * recipient after registration and passed on to the access call.
 */
package com.dravanix.server.rest.service;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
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
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The key API: a recipient of an end-to-end encrypted delivery registers a key pair and reads it
 * back (answers with the private key are not to be stored), the owner looks up the recipient's
 * public key and releases the file's key to the recipient, who then finds it.
 */
class KeyApiTest extends IntegrationTest {

    /**
     * Cache-Control value that both reads of the key pair must carry.
     */
    private static final String NO_STORE = "no-store, max-age=0";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Clears the login set by LoggedIn.as, so the next test does not start as the last user.
     */
    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void aRegisteredKeyPairIsReadUncachedItsPublicKeyFoundAndAFileKeyReleasedToIt() throws Exception {
        // One MockMvc serves all actors; the caller is switched with LoggedIn.as between the
        // blocks.
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        // The owner gets a stored public key and end-to-end encryption switched on; the recipient
        // gets neither and registers a key pair through the API below.
        User owner = user("owner", "owner public key " + run);
        User recipient = user("recipient", null);
        // Built after both users are saved, because it loads them by id.
        String file = encryptedDelivery(owner, recipient);
        String publicKey = "recipient public key " + run;

        LoggedIn.as(recipient, List.of("ROLE_UI_USER", "ROLE_RECEIVER", "config.group.secupass"));
        // The registration sends public key, encrypted private key and salt; the read below
        // expects the same three values back.
        mockMvc.perform(post("/api/2/key/keypair").contentType(MediaType.APPLICATION_JSON).content("""
                        {"keyPair": {"publicKey": "%s", "encryptedPrivateKey": "encrypted private key", "salt": "salt"}}"""
                        .formatted(publicKey)))
                .andExpect(status().isOk());
        mockMvc.perform(get("/api/2/key/keypair")).andExpect(status().isOk())
                .andExpect(header().string("Cache-Control", NO_STORE))
                .andExpect(jsonPath("$.keyPair.publicKey").value(publicKey))
                .andExpect(jsonPath("$.keyPair.encryptedPrivateKey").value("encrypted private key"))
                .andExpect(jsonPath("$.keyPair.salt").value("salt"));
        // The private-key endpoint answers with the encrypted private key and the same no-store
        // header.
        mockMvc.perform(get("/api/2/key/private")).andExpect(status().isOk())
                .andExpect(header().string("Cache-Control", NO_STORE))
                .andExpect(jsonPath("$.privateKey.encryptedPrivateKey").value("encrypted private key"));
        // Taken from what the server stored for the registered key, so the later checks compare
        // against the server's own value.
        String publicKeyHash = userRepository.findByUuid(recipient.getUuid()).getPublicKeyHash();

        LoggedIn.as(owner, List.of("ROLE_UI_USER", "ROLE_SENDER", "config.group.secupass"));
        // Looked up by the recipient's email as the owner; the answer must name the recipient's
        // uuid, the registered key and the stored hash.
        mockMvc.perform(get("/api/2/key/public/email/" + recipient.getEmail())).andExpect(status().isOk())
                .andExpect(jsonPath("$.publicKey.userUuid").value(recipient.getUuid()))
                .andExpect(jsonPath("$.publicKey.publicKey").value(publicKey))
                .andExpect(jsonPath("$.publicKey.publicKeyHash").value(publicKeyHash));
        // The path names the file and the recipient; the body carries the file key for the
        // recipient and the hash of the public key it was made for.
        mockMvc.perform(post("/api/2/key/access/" + file + "/" + recipient.getUuid()).contentType(MediaType.APPLICATION_JSON).content("""
                        {"accessDescriptor": {"accessKey": "file key for the recipient", "publicKeyHash": "%s"}}""".formatted(publicKeyHash)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.accessDescriptor.accessibleUuid").value(file))
                .andExpect(jsonPath("$.accessDescriptor.userUuid").value(recipient.getUuid()));

        LoggedIn.as(recipient, List.of("ROLE_UI_USER", "ROLE_RECEIVER", "config.group.secupass"));
        // Back as the recipient, the file key and hash posted by the owner must come back for the
        // same file.
        mockMvc.perform(get("/api/2/key/access/" + file)).andExpect(status().isOk())
                .andExpect(jsonPath("$.accessDescriptor.accessKey").value("file key for the recipient"))
                .andExpect(jsonPath("$.accessDescriptor.publicKeyHash").value(publicKeyHash));
    }

    /**
     * A level-30 delivery share of the owner with one file, delivered to the recipient, whom the
     * owner made a member of the share; returns the file's uuid.
     */
    private String encryptedDelivery(User owner, User recipient) {
        // Runs in one transaction; the users are loaded again with find so they are managed here,
        // since the passed-in objects were saved in other transactions.
        return transactionTemplate.execute(_ -> {
            User sender = entityManager.find(User.class, owner.getId());
            User receiver = entityManager.find(User.class, recipient.getId());
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 30, 0L);
            share.setCreatedBy(owner.getUuid());
            share.setState(27);
            // The owner's membership is built and set on the share, then the recipient's;
            // membership() also adds each to the share's membership list.
            ShareMembership ownership = membership(share, sender, true);
            share.setOwner(ownership);
            ShareMembership membership = membership(share, receiver, false);
            membership.setCreatedBy(owner.getUuid());
            // The message is persisted first, since the template and the access descriptor refer
            // to it or to its uuid.
            Message message = new Message("Secret " + run, "Encrypted.");
            entityManager.persist(message);
            share.setDeliveryTemplate(new DeliveryTemplate(message, "en", List.of(recipient.getAddress())));
            // Gives the owner an access descriptor for the message, tied to the owner's public key
            // hash.
            entityManager.persist(new AccessDescriptor(owner.getUuid(), "message key of the owner", sender.getPublicKeyHash(), message.getUuid()));
            Delivery delivery = new Delivery();
            delivery.setSender(sender);
            delivery.setRecipient(receiver);
            delivery.setMessage(message);
            delivery.setState(10);
            share.getDeliveries().add(delivery);
            // The share first, then the memberships that point to it.
            entityManager.persist(share);
            entityManager.persist(ownership);
            entityManager.persist(membership);
            // Flushing writes the share and its memberships before the file is built, so
            // share.getId() below refers to a written row.
            entityManager.flush();
            FileNode file = new FileNode("secret.bin", 16L, System.currentTimeMillis());
            // The file points to the share both by database id and by the share uuid as its
            // parent.
            file.setShareId(share.getId());
            file.setParentUuid(share.getUuid());
            file.setState(3);
            entityManager.persist(file);
            return file.getUuid();
        });
    }

    /**
     * Sets both sides of the link: the membership points at share and member, and the share's list
     * gets the membership; the owner flag picks state 30, otherwise 10.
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

    /**
     * Saves a new user in its own transaction and returns the saved entity; with a null key
     * neither setPublicKey nor setE2eEnabled is called.
     */
    private User user(String name, String publicKey) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            if (publicKey != null) {
                // Any exception from setPublicKey is rethrown as IllegalStateException, which the
                // transaction callback can pass on unchecked.
                try {
                    user.setPublicKey(publicKey);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                user.setE2eEnabled(true);
            }
            return userRepository.save(user);
        });
    }
}
