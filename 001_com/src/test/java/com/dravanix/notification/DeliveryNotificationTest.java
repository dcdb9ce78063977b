/*
 * Drives the delivery and data room notification beans end to end. Each test creates users through
 * the repository and builds shares, deliveries and data rooms through JPA or plain SQL. It then
 * triggers a notification by calling a service or publishing an event, and reads either the queued
 * mail rows or what a local GreenMail server received. Before each test the mail queue is emptied
 * and GreenMail starts on a free port written into the SMTP settings; afterwards the sign-up proof
 * flag is turned off and GreenMail is stopped. The helpers send, user and dataroom all append the
 * instance's run suffix to the names, addresses and subjects they create.
 */
package com.dravanix.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AccessRoleAssigned;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AccessRoleName;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForDataroomAccessRoleAssigned;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForDataroomAccessRoleAssignedByAdmin;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForDataroomAccessRoleAssignedFromGroup;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForE2eeDataroomAccessRoleAssigned;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForFolderAccessRoleAssigned;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForFolderAccessRoleAssignedFromGroup;
import com.dravanix.dataroom.domain.assignedaccessrole.model.BulkAccessRoleEvent;
import com.dravanix.dataroom.domain.dataroom.model.DataroomName;
import com.dravanix.dataroom.domain.folder.model.FolderName;
import com.dravanix.model.IDelivery;
import com.dravanix.notification.domain.notification.application.NotifyAboutDownloadCommittedService;
import com.dravanix.server.manager.delivery.SendDelivery;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.notification.SendReliableEmailBean;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.persistence.EntityManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The delivery and data room notifications through the real beans: the new-delivery mail in each
 * variant the security level and the recipient call for, one access mail per user an access role
 * was given to, and the download-committed mail, sent to the sender through GreenMail.
 */
class DeliveryNotificationTest extends IntegrationTest {

    /**
     * The assertions only pass when the links in the rendered mails begin with exactly this value.
     */
    private static final String BASE_URL = "http://localhost:8080";

    @Autowired
    private SendDelivery sendDelivery;
    @Autowired
    private NotifyAboutDownloadCommittedService notifyAboutDownloadCommittedService;
    @Autowired
    private IDeliveryRepository deliveryRepository;
    @Autowired
    private IDeliveryShareRepository deliveryShareRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    /**
     * Its doExecute is called directly, so the queued mails go to GreenMail at a point the test
     * chooses.
     */
    @Autowired
    private SendReliableEmailBean sendReliableEmailBean;
    /**
     * Holds the SMTP host and port and the sign-up proof flag; values saved here are what the
     * program reads when it renders and sends mails.
     */
    @Autowired
    private IConfigManager configManager;
    /**
     * Publishes the access-role events whose listeners queue the data room and folder mails.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    /**
     * Each setup step and each block of assertions runs in its own transaction, so the rows one
     * step writes are committed before the next step reads them.
     */
    @Autowired
    private TransactionTemplate transactionTemplate;
    /**
     * Used only in send, to persist the share, message, delivery and file and to flush them.
     */
    @Autowired
    private EntityManager entityManager;
    /**
     * Inserts data room rows directly with SQL in dataroom, with no entity involved.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The first eight characters of a random UUID, for example "a1b2c3d4", fixed for this instance
     * and appended to names, addresses and subjects.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    private GreenMail greenMail;

    /**
     * Deleting every queued mail first means the hasSize and count checks only see mails created
     * by the current test.
     */
    @BeforeEach
    void emptyQueueAndStartSmtpServer() throws IOException {
        emailNotificationRepository.deleteAll();
        int port;
        // Binding port 0 lets the operating system pick a free port; the socket closes again
        // before GreenMail binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        configManager.saveValue("dravanix.email.smtp.host", "127.0.0.1");
        configManager.saveValue("dravanix.email.smtp.port", port);
        // Host and port are read back from the settings instead of reusing the local values, so
        // GreenMail listens on the address the program will actually use.
        greenMail = new GreenMail(new ServerSetup(configManager.findValueInteger("dravanix.email.smtp.port"),
                configManager.findValueString("dravanix.email.smtp.host"), ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
    }

    /**
     * Runs even when a test fails, so the proof flag switched on in the first test cannot stay on
     * for later tests.
     */
    @AfterEach
    void stopSmtpServerAndResetProof() {
        configManager.saveValue("dravanix.download.signup.proof.enabled", false);
        if (greenMail.isRunning()) {
            greenMail.stop();
        }
    }

    /**
     * Seven deliveries cover three kinds of recipient at levels 20 and 30, plus one at level 10.
     * The headers asserted below tie 20 to level 3 mails, 30 to level 4 and 10 to level 2.
     */
    @Test
    void aNewDeliveryMailTellsEachRecipientWhatTheyNeedToOpenIt() {
        User sender = transactionTemplate.execute(_ -> user("sender", "Erika", "Sender"));
        // Marked automatically generated and given no first or last name, this user is the
        // recipient without an account.
        User withoutAccount = transactionTemplate.execute(_ -> {
            User user = user("guest", null, null);
            user.setAutomaticallyGenerated(true);
            return user;
        });
        User withoutSecuPass = transactionTemplate.execute(_ -> user("plain", "Paul", "Plain"));
        // E2e enabled plus a public key is what the mails below treat as having a SecuPass;
        // setPublicKey declares a checked exception, which the lambda rethrows unchecked.
        User withSecuPass = transactionTemplate.execute(_ -> {
            User user = user("keyholder", "Karla", "Key");
            user.setE2eEnabled(true);
            try {
                user.setPublicKey("public key of keyholder-" + run);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return user;
        });

        // Proof is on for the first send only, so only that mail's link carries the 36-character
        // token matched below. The level 4 send right after runs with proof off, and its link ends
        // at the delivery uuid.
        configManager.saveValue("dravanix.download.signup.proof.enabled", true);
        String level3WithoutAccount = send(sender, withoutAccount, 20);
        configManager.saveValue("dravanix.download.signup.proof.enabled", false);
        String level4WithoutAccount = send(sender, withoutAccount, 30);
        String level3WithoutSecuPass = send(sender, withoutSecuPass, 20);
        String level4WithoutSecuPass = send(sender, withoutSecuPass, 30);
        String level3WithSecuPass = send(sender, withSecuPass, 20);
        String level4WithSecuPass = send(sender, withSecuPass, 30);
        String level2 = send(sender, withoutSecuPass, 10);

        transactionTemplate.executeWithoutResult(_ -> {
            List<EmailNotification> mails = emailNotificationRepository.findAll();
            // Exactly seven means one mail per send with none duplicated; mailWithLink then picks
            // each one out by the delivery uuid in its link.
            assertThat(mails).hasSize(7);

            // Without an account the recipient signs up first; with proof on, the link carries
            // the sign-up token.
            EmailNotification mail = mailWithLink(mails, level3WithoutAccount);
            assertThat(mail.getToAddress()).isEqualTo(withoutAccount.getAddress());
            assertThat(mail.getContent()).contains("Erika Sender (" + sender.getEmail() + ") sent you a confidential delivery")
                    .contains("Create account")
                    .containsPattern("href=\"" + BASE_URL + "/download/" + level3WithoutAccount + "/[0-9a-f-]{36}\"");
            assertThat(mail.getHeader()).containsEntry("X-DRAVANIX-Notification-Type", "NewDeliveryLevel3WithoutUser")
                    .containsEntry("X-DRAVANIX-Security-Level", "3");

            // With proof off, this link carries no token after the delivery uuid.
            mail = mailWithLink(mails, level4WithoutAccount);
            assertThat(mail.getContent()).contains("href=\"" + BASE_URL + "/download/" + level4WithoutAccount + "\"")
                    .contains("strictly confidential delivery").contains("Create account");
            assertThat(mail.getHeader()).containsEntry("X-DRAVANIX-Notification-Type", "NewDeliveryLevel4WithoutUser");

            mail = mailWithLink(mails, level3WithoutSecuPass);
            assertThat(mail.getToAddress()).isEqualTo(withoutSecuPass.getAddress());
            assertThat(mail.getContent()).contains("Set up SecuPass");
            assertThat(mail.getHeader()).containsEntry("X-DRAVANIX-Notification-Type", "NewDeliveryLevel3WithoutSecupass");

            mail = mailWithLink(mails, level4WithoutSecuPass);
            assertThat(mail.getHeader()).containsEntry("X-DRAVANIX-Notification-Type", "NewDeliveryLevel4WithoutSecupass");

            // With a SecuPass the plain mail goes out; level 4 keeps the message out of it.
            mail = mailWithLink(mails, level3WithSecuPass);
            assertThat(mail.getToAddress()).isEqualTo(withSecuPass.getAddress());
            // The subject is the message's subject, "Contract " plus the run suffix, taken over
            // unchanged.
            assertThat(mail.getSubject()).isEqualTo("Contract " + run);
            assertThat(mail.getContent()).contains("sent you a delivery").contains("Please sign the contract.")
                    .contains("1 file").contains("contract.pdf").contains("Download files");
            assertThat(mail.getHeader()).containsEntry("X-DRAVANIX-Notification-Type", "NewDelivery");

            mail = mailWithLink(mails, level4WithSecuPass);
            assertThat(mail.getContent()).doesNotContain("Please sign the contract.")
                    .contains("This message is encrypted end to end");

            // Although this recipient has no SecuPass, the level 2 delivery gets the plain
            // NewDelivery mail containing the message text.
            mail = mailWithLink(mails, level2);
            assertThat(mail.getHeader()).containsEntry("X-DRAVANIX-Notification-Type", "NewDelivery")
                    .containsEntry("X-DRAVANIX-Security-Level", "2");
            assertThat(mail.getContent()).contains("Please sign the contract.");
        });

        // The recipients who can open their delivery now count as notified; the others wait.
        transactionTemplate.executeWithoutResult(_ -> {
            // The delivery that went out as a plain mail has moved to state 10, while the one
            // whose recipient was asked to set up SecuPass is still at 0.
            assertThat(deliveryRepository.findByUuid(level3WithSecuPass).getState()).isEqualTo(10);
            assertThat(deliveryRepository.findByUuid(level3WithoutSecuPass).getState()).isZero();
        });
    }

    /**
     * Publishes single events of each kind plus one bulk event and expects eight mails. The admin
     * event whose last argument is false, and the group grant for a room that was never inserted,
     * produce none.
     */
    @Test
    void eachAccessRoleEventMailsEveryGrantedUserOnceNamingTheRole() {
        User owner = transactionTemplate.execute(_ -> user("owner", "Olga", "Owner"));
        User member = transactionTemplate.execute(_ -> user("member", "Max", "Member"));
        User byAdmin = transactionTemplate.execute(_ -> user("byadmin", null, null));
        User notToldByAdmin = transactionTemplate.execute(_ -> user("nottold", null, null));
        User e2eeWithout = transactionTemplate.execute(_ -> user("e2ee", null, null));
        // Same SecuPass setup as in the first test; this user's mail must tell them to open the
        // room with it.
        User e2eeWith = transactionTemplate.execute(_ -> {
            User user = user("e2eekey", null, null);
            user.setE2eEnabled(true);
            try {
                user.setPublicKey("public key of e2eekey-" + run);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return user;
        });
        User folderMember = transactionTemplate.execute(_ -> user("folder", null, null));
        User plainGroupMember = transactionTemplate.execute(_ -> user("group", null, null));
        User encryptedGroupMember = transactionTemplate.execute(_ -> user("groupe2ee", null, null));
        User folderGroupMember = transactionTemplate.execute(_ -> user("foldergroup", null, null));
        User unknownRoomGroupMember = transactionTemplate.execute(_ -> user("unknownroom", null, null));

        // Both rooms exist as rows; the third room id used in the bulk event is random and has no
        // row.
        UUID plainRoom = dataroom(false);
        UUID encryptedRoom = dataroom(true);
        // The owner assigns every data room role, and the expected subjects show the owner's full
        // name.
        UUID ownerId = uuid(owner);
        DataroomName rooms = new DataroomName("Project Falcon");
        FolderName folder = new FolderName("Contracts");

        eventPublisher.publishEvent(new AdditionalForDataroomAccessRoleAssigned(ownerId, uuid(member), plainRoom, rooms, AccessRoleName.EDITOR));
        eventPublisher.publishEvent(new AdditionalForDataroomAccessRoleAssignedByAdmin(ownerId, uuid(byAdmin), plainRoom, rooms,
                AccessRoleName.MANAGER, true));
        eventPublisher.publishEvent(new AdditionalForDataroomAccessRoleAssignedByAdmin(ownerId, uuid(notToldByAdmin), plainRoom, rooms,
                AccessRoleName.MANAGER, false));
        eventPublisher.publishEvent(new AdditionalForE2eeDataroomAccessRoleAssigned(ownerId, uuid(e2eeWithout), encryptedRoom, rooms,
                AccessRoleName.VIEWER));
        eventPublisher.publishEvent(new AdditionalForE2eeDataroomAccessRoleAssigned(ownerId, uuid(e2eeWith), encryptedRoom, rooms,
                AccessRoleName.EDITOR));
        eventPublisher.publishEvent(new AdditionalForFolderAccessRoleAssigned(uuid(folderMember), plainRoom, folder, AccessRoleName.VIEWER));
        // A group's members get their roles in one bulk event, handled once its transaction commits.
        transactionTemplate.executeWithoutResult(_ -> eventPublisher.publishEvent(new BulkAccessRoleEvent(List.<AccessRoleAssigned>of(
                new AdditionalForDataroomAccessRoleAssignedFromGroup(ownerId, uuid(plainGroupMember), plainRoom, rooms, AccessRoleName.VIEWER),
                new AdditionalForDataroomAccessRoleAssignedFromGroup(ownerId, uuid(encryptedGroupMember), encryptedRoom, rooms,
                        AccessRoleName.MANAGER),
                new AdditionalForDataroomAccessRoleAssignedFromGroup(ownerId, uuid(unknownRoomGroupMember), UUID.randomUUID(), rooms,
                        AccessRoleName.VIEWER),
                new AdditionalForFolderAccessRoleAssignedFromGroup(uuid(folderGroupMember), plainRoom, folder, AccessRoleName.EDITOR)))));

        // One expected subject per user; the map's size of eight is the mail count the await waits
        // for.
        Map<User, String> expected = Map.of(
                member, "Olga Owner added you to the data room Project Falcon as Editor",
                byAdmin, "Olga Owner added you to the data room Project Falcon as Manager",
                e2eeWithout, "Olga Owner added you to the encrypted data room Project Falcon as Viewer",
                e2eeWith, "Olga Owner added you to the encrypted data room Project Falcon as Editor",
                folderMember, "You are now Viewer of the folder Contracts",
                plainGroupMember, "Olga Owner added you to the data room Project Falcon as Viewer",
                encryptedGroupMember, "Olga Owner added you to the encrypted data room Project Falcon as Manager",
                folderGroupMember, "You are now Editor of the folder Contracts");
        // Polled for up to ten seconds, because the mails need not be queued yet right after the
        // events are published.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> assertThat(emailNotificationRepository.count()).isEqualTo(expected.size()));

        transactionTemplate.executeWithoutResult(_ -> {
            List<EmailNotification> mails = emailNotificationRepository.findAll();
            // For each expected user, singleElement fails if no mail or more than one goes to
            // their address, and the one mail must carry the expected subject.
            expected.forEach((user, subject) -> assertThat(mails)
                    .filteredOn(mail -> mail.getToAddress().equals(user.getAddress()))
                    .singleElement()
                    .satisfies(mail -> assertThat(mail.getSubject()).isEqualTo(subject)));
            // The link points to the encrypted room by its uuid under /securooms/dataroom/.
            assertThat(mailTo(mails, e2eeWithout).getContent()).contains("Set up your SecuPass")
                    .contains("href=\"" + BASE_URL + "/securooms/dataroom/" + encryptedRoom + "\"");
            assertThat(mailTo(mails, e2eeWith).getContent()).contains("Open it with your SecuPass");
            assertThat(mailTo(mails, encryptedGroupMember).getContent()).contains("Set up your SecuPass");
            assertThat(mailTo(mails, folderMember).getContent()).contains("you were given the role Viewer in the folder Contracts");
            // Neither the event with the notify flag false nor the grant for the room without a
            // row produced a mail.
            assertThat(mails).noneMatch(mail -> mail.getToAddress().equals(notToldByAdmin.getAddress())
                    || mail.getToAddress().equals(unknownRoomGroupMember.getAddress()));
        });
    }

    @Test
    void theDownloadCommittedMailReachesTheSender() throws Exception {
        User sender = transactionTemplate.execute(_ -> user("owner", "Dora", "Delivers"));
        User recipient = transactionTemplate.execute(_ -> user("downloader", "Dan", "Downloads"));
        // send also queues the new-delivery mail to the recipient; deleting it leaves only the
        // download-committed mail, so the job below delivers exactly one message.
        String deliveryUuid = send(sender, recipient, 10);
        emailNotificationRepository.deleteAll();

        // The delivery and its shares are loaded and passed to the service inside one transaction.
        transactionTemplate.executeWithoutResult(_ -> {
            IDelivery delivery = deliveryRepository.findByUuid(deliveryUuid);
            notifyAboutDownloadCommittedService.notifyAboutDownloadCommitted(delivery,
                    deliveryShareRepository.findByDeliveryUuid(deliveryUuid), new Date());
        });
        sendReliableEmailBean.doExecute();

        // A row that was sent no longer stays in the queue, so the count is zero after one
        // successful run.
        assertThat(emailNotificationRepository.count()).isZero();
        MimeMessage mail = single(List.of(greenMail.getReceivedMessages()));
        assertThat(mail.getAllRecipients()).extracting(Object::toString).containsExactly(sender.getAddress());
        // The subject joins the message subject and the recipient's full name, for example
        // "Delivery downloaded - S: Contract a1b2c3d4 - R: " followed by first and last name.
        assertThat(mail.getSubject()).isEqualTo("Delivery downloaded - S: Contract " + run + " - R: Dan Downloads");
        assertThat((String) mail.getContent()).contains(recipient.getAddress() + " downloaded your delivery")
                .contains("contract.pdf")
                .contains("Please sign the contract.")
                .contains("href=\"" + BASE_URL + "/download/" + deliveryUuid + "\"");
        assertThat(mail.getHeader("X-DRAVANIX-Notification-Type")).containsExactly("DownloadCommitted");
    }

    /**
     * Stores a share of the level with one file and a delivery of it from the sender to the
     * recipient, then has the recipient told about it. Answers the delivery's uuid.
     */
    private String send(User sender, User recipient, int securityLevel) {
        // The share, message, delivery and file are written in one transaction that returns the
        // delivery uuid.
        String deliveryUuid = transactionTemplate.execute(_ -> {
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), securityLevel, 0L);
            share.setCreatedBy(sender.getUuid());
            share.setState(27);
            Message message = new Message("Contract " + run, "Please sign the contract.");
            entityManager.persist(message);
            Delivery delivery = new Delivery();
            // The users are loaded again with find because the ones passed in come from earlier,
            // already finished transactions.
            delivery.setSender(entityManager.find(User.class, sender.getId()));
            delivery.setRecipient(entityManager.find(User.class, recipient.getId()));
            delivery.setMessage(message);
            delivery.setSecurityLevel(securityLevel);
            delivery.setLanguage("en");
            share.getDeliveries().add(delivery);
            entityManager.persist(share);
            // Flushed so the share has its database id before the file is given it through
            // setShareId.
            entityManager.flush();
            FileNode file = new FileNode("contract.pdf", 1234L, System.currentTimeMillis());
            file.setShareId(share.getId());
            file.setParentUuid(share.getUuid());
            file.setState(3);
            entityManager.persist(file);
            return delivery.getUuid();
        });
        // Notifying runs in a second transaction, after the first has committed, on the delivery
        // freshly loaded by uuid.
        transactionTemplate.executeWithoutResult(_ -> sendDelivery.sendDelivery(deliveryRepository.findByUuid(deliveryUuid), false));
        return deliveryUuid;
    }

    private User user(String name, String firstName, String lastName) {
        User user = new User(name + "-" + run, name + "-" + run + "@example.org");
        user.setPasswordHash("hash of " + name);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setLanguage("en");
        // The saved user is returned, so later steps use the stored uuid and id.
        return userRepository.save(user);
    }

    /**
     * A data room as the data room table holds it; answers its uuid.
     */
    private UUID dataroom(boolean encrypted) {
        UUID id = UUID.randomUUID();
        // ByteBuffer writes big-endian by default, so the 16 bytes hold the uuid's most
        // significant half followed by its least significant half.
        byte[] bytes = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
        // The insert runs in its own transaction, so the room row is committed before any event
        // that refers to it is published.
        transactionTemplate.executeWithoutResult(
                _ -> jdbcTemplate.update("INSERT INTO DATAROOMDATABASEENTITY (DATAROOMID, ENCRYPTED) VALUES (?, ?)", bytes, encrypted));
        return id;
    }

    private static UUID uuid(User user) {
        // User keeps its uuid as a string, while the events take a UUID.
        return UUID.fromString(user.getUuid());
    }

    private static EmailNotification mailWithLink(List<EmailNotification> mails, String deliveryUuid) {
        // Matches on the delivery uuid appearing in the content, which single then requires of
        // exactly one mail.
        return single(mails.stream().filter(mail -> mail.getContent().contains("/download/" + deliveryUuid)).toList());
    }

    private static EmailNotification mailTo(List<EmailNotification> mails, User user) {
        return single(mails.stream().filter(mail -> mail.getToAddress().equals(user.getAddress())).toList());
    }

    private static <T> T single(List<T> items) {
        // Checking the size first makes an empty or longer list fail with the list shown, instead
        // of getFirst throwing or silently picking one.
        assertThat(items).hasSize(1);
        return items.getFirst();
    }
}
