/*
 * Calls permission checkers by bean name through CustomAuthorizer.checkParam, passing a share,
 * delivery, file or descriptor UUID or a MailRESTWrapper, while logged in as the owner, the
 * recipient or a stranger, and checks the boolean each returns. setUp creates the three users in
 * GROUP_EMPLOYEE. mail builds a whole mail in one transaction and returns the UUIDs of its parts
 * in a Mail record, so no entity leaves the transaction. The recipient's access is also checked
 * through MailApiAuthorizationService. logOut clears the security context after each test.
 */
package com.dravanix.server.security.method.checker;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.dto.rest.MailREST;
import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.server.model.AccessDescriptor;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.SubmitShare;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.method.CustomAuthorizer;
import com.dravanix.server.security.method.MailApiAuthorizationService;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The delivery, share and node checkers through the "authz" bean, on a secured mail (security
 * level 30) of an owner to a recipient and a mail available to everybody (level 0).
 */
class DeliveryAndSharePermissionCheckerTest extends IntegrationTest {

    /**
     * The roles each of the three users is logged in with, except in the submit share test.
     */
    private static final List<String> EMPLOYEE = List.of("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_SENDER", "ROLE_RECEIVER");

    @Autowired
    private CustomAuthorizer authz;
    @Autowired
    private MailApiAuthorizationService mailApiAuthorizationService;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Random suffix in every user name, address and file name of this test instance.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private User owner;
    private User recipient;
    private User stranger;

    @BeforeEach
    void setUp() {
        owner = user("owner");
        recipient = user("recipient");
        stranger = user("stranger");
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void theOwnerTheRecipientAndStrangersReachTheirPartsOfASecuredMail() {
        // Security level 30 makes the share secured, as opposed to the level-0 share open to
        // everybody.
        Mail secured = mail(30);

        LoggedIn.as(owner, EMPLOYEE);
        assertThat(authz.checkParam(secured.delivery(), "senderAccessDeliveryPermissionChecker")).isTrue();
        assertThat(authz.checkParam(secured.delivery(), "ownerAccessDeliveryPermissionChecker")).isTrue();
        // The share-update check gets the share UUID wrapped as a MailREST; the empty wrapper next
        // carries no UUID and is refused.
        assertThat(authz.checkParam(update(secured.share()), "ownerAccessSharePermissionChecker")).isTrue();
        assertThat(authz.checkParam(new MailRESTWrapper(), "ownerAccessSharePermissionChecker")).isFalse();
        // the share's owner deletes any file of it, its creator its own
        assertThat(authz.checkParam(secured.recipientsFile(), "deleteNodePermissionChecker")).isTrue();
        // The owner is refused segment access to its own file and write access through the
        // descriptor, both of which the recipient holding the descriptor is granted below.
        assertThat(authz.checkParam(secured.ownersFile(), "accessFileNodeSegmentsPermissionChecker")).isFalse();
        assertThat(authz.checkParam(secured.descriptor(), "accessDescriptorByUuidWritePermissionChecker")).isFalse();
        // A secured share and its delivery do not count as globally available, even for their
        // owner.
        assertThat(authz.checkParam(secured.share(), "accessNodeGloballyAvailablePermissionChecker")).isFalse();
        assertThat(authz.checkParam(secured.delivery(), "accessDeliveryGloballyAvailablePermissionChecker")).isFalse();

        LoggedIn.as(recipient, EMPLOYEE);
        assertThat(authz.checkParam(secured.share(), "accessDeliveryOfDeliverySharePermissionChecker")).isTrue();
        assertThat(authz.checkParam(secured.delivery(), "recipientAccessDeliveryPermissionChecker")).isTrue();
        // The service is given the current authentication and the delivery UUID and agrees with
        // the checkers.
        assertThat(mailApiAuthorizationService.hasUserAccessToMail(SecurityContextHolder.getContext().getAuthentication(), secured.delivery())).isTrue();
        assertThat(authz.checkParam(secured.delivery(), "ownerAccessDeliveryPermissionChecker")).isFalse();
        assertThat(authz.checkParam(secured.recipientsFile(), "deleteNodePermissionChecker")).isTrue();
        // The recipient may delete the file it created but not the owner's.
        assertThat(authz.checkParam(secured.ownersFile(), "deleteNodePermissionChecker")).isFalse();
        assertThat(authz.checkParam(secured.ownersFile(), "accessFileNodeSegmentsPermissionChecker")).isTrue();
        assertThat(authz.checkParam(secured.descriptor(), "accessDescriptorByUuidWritePermissionChecker")).isTrue();

        LoggedIn.as(stranger, EMPLOYEE);
        assertThat(authz.checkParam(secured.share(), "accessDeliveryOfDeliverySharePermissionChecker")).isFalse();
        assertThat(authz.checkParam(secured.delivery(), "recipientAccessDeliveryPermissionChecker")).isFalse();
        assertThat(mailApiAuthorizationService.hasUserAccessToMail(SecurityContextHolder.getContext().getAuthentication(), secured.delivery())).isFalse();
        // A stranger cannot add itself as recipient of the secured share.
        assertThat(authz.checkParam(secured.share(), "addAsRecipientPermissionChecker")).isFalse();
    }

    @Test
    void aMailAvailableToEverybodyIsOpenToStrangers() {
        // At level 0 the same checks that refused the stranger above now grant access.
        Mail open = mail(0);
        LoggedIn.as(stranger, EMPLOYEE);

        assertThat(authz.checkParam(open.share(), "accessNodeGloballyAvailablePermissionChecker")).isTrue();
        assertThat(authz.checkParam(open.delivery(), "accessDeliveryGloballyAvailablePermissionChecker")).isTrue();
        assertThat(authz.checkParam(open.share(), "accessDeliveryOfDeliverySharePermissionChecker")).isTrue();
        assertThat(authz.checkParam(open.share(), "addAsRecipientPermissionChecker")).isTrue();
        // A UUID that names no share is refused.
        assertThat(authz.checkParam(UUID.randomUUID().toString(), "addAsRecipientPermissionChecker")).isFalse();
    }

    @Test
    void aSubmitterWorksOnTheSubmitSharesItCreated() {
        // The submit share is created by the stranger, at level 10, in its own transaction.
        String submitShare = transactionTemplate.execute(_ -> {
            SubmitShare share = new SubmitShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(stranger.getUuid());
            entityManager.persist(share);
            return share.getUuid();
        });
        Mail secured = mail(30);
        List<String> submitter = List.of("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_RECEIVER", "ROLE_SUBMITTER");

        LoggedIn.as(stranger, submitter);
        assertThat(authz.checkParam(submitShare, "accessSubmitSharePermissionChecker")).isTrue();
        // The check accepts both the bare UUID and the UUID wrapped in a MailRESTWrapper.
        assertThat(authz.checkParam(update(submitShare), "accessSubmitSharePermissionChecker")).isTrue();
        LoggedIn.as(owner, submitter);
        // The same roles do not help the owner, who did not create this submit share.
        assertThat(authz.checkParam(submitShare, "accessSubmitSharePermissionChecker")).isFalse();
        // a share of its own that is no submit share
        assertThat(authz.checkParam(secured.share(), "accessSubmitSharePermissionChecker")).isFalse();
    }

    /**
     * A mail of the owner to the recipient: its share with the owner's membership, the delivery to
     * the recipient, a file of each and the recipient's access descriptor for the owner's file.
     */
    private record Mail(String share, String delivery, String ownersFile, String recipientsFile, String descriptor) {
    }

    /**
     * Persists in one transaction a share of the given level created by the owner, an owner
     * membership, a message, a delivery from owner to recipient, one file created by each of them
     * and a descriptor of the recipient for the owner's file, and returns their UUIDs.
     */
    private Mail mail(int securityLevel) {
        return transactionTemplate.execute(_ -> {
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), securityLevel, 0L);
            share.setCreatedBy(owner.getUuid());
            ShareMembership ownership = new ShareMembership();
            ownership.setShare(share);
            // Users are loaded again inside this transaction, as the fields hold users saved in
            // earlier ones.
            ownership.setShareMember(entityManager.find(User.class, owner.getId()));
            ownership.setOwner(true);
            ownership.setState(30);
            share.getShareMemberships().add(ownership);
            share.setOwner(ownership);
            Message message = new Message("Invoice", "Attached.");
            entityManager.persist(message);
            Delivery delivery = new Delivery();
            delivery.setSender(entityManager.find(User.class, owner.getId()));
            delivery.setRecipient(entityManager.find(User.class, recipient.getId()));
            delivery.setMessage(message);
            share.getDeliveries().add(delivery);
            entityManager.persist(share);
            // The membership is persisted after the share it points to.
            entityManager.persist(ownership);
            // flush writes the share before the files and descriptor that refer to it by id and
            // UUID.
            entityManager.flush();
            String ownersFile = file(share, owner);
            AccessDescriptor descriptor = new AccessDescriptor(recipient.getUuid(), "key", "hash", ownersFile);
            entityManager.persist(descriptor);
            return new Mail(share.getUuid(), delivery.getUuid(), ownersFile, file(share, recipient), descriptor.getUuid());
        });
    }

    private String file(DeliveryShare share, User creator) {
        // Files get a name with the run suffix, size 100 and the current time; this runs inside
        // mail's transaction, as it persists directly through the entity manager.
        FileNode file = new FileNode("file-" + run + ".pdf", 100L, System.currentTimeMillis());
        file.setShareId(share.getId());
        file.setState(3);
        file.setCreatedBy(creator.getUuid());
        entityManager.persist(file);
        return file.getUuid();
    }

    /**
     * Wraps a MailREST carrying only the share UUID, the form in which the update checks get a
     * share.
     */
    private MailRESTWrapper update(String shareUuid) {
        MailREST mail = new MailREST();
        mail.setUuid(shareUuid);
        return new MailRESTWrapper(mail);
    }

    /**
     * Saves a user in GROUP_EMPLOYEE through the repository in its own transaction and returns it.
     */
    private User user(String name) {
        return transactionTemplate.execute(_ -> {
            User user = new User("authz-" + name + "-" + run, "authz-" + name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            return userRepository.save(user);
        });
    }
}
