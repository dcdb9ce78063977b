/*
 * Sends secure mails and checks their malware review by clamd. Before each test clamd is pointed
 * at the port of ClamdServer and switched on, and after each test it is switched off and the login
 * is cleared. send logs in the sender, creates a level-10 delivery, uploads one file in a single
 * committed segment and delivers it. Then reviewShare decides between release and block. The tests
 * check the result through repositories, the audit table, the sent counter and the stored mail
 * notifications.
 */
package com.dravanix.server.manager.delivery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.DeliveryFiles;
import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IRecipient;
import com.dravanix.secumails.domain.delivery.application.ReviewShare;
import com.dravanix.secumails.domain.delivery.application.ReviewShareResult;
import com.dravanix.secumails.domain.delivery.infrastructure.FileNodePublicDTO;
import com.dravanix.server.manager.review.ClamdServer;
import com.dravanix.server.manager.transfer.RestUploadTransferService;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.PlaintextPassword;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.service.IDownloadService;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * A secure mail with an attachment sent to two recipients, and the malware review of its share by
 * clamd: a clean share is released to its recipients, one carrying the test signature is blocked
 * and its sender warned.
 */
class SecureMailTest extends IntegrationTest {

    @Autowired
    private RestDeliveryManager restDeliveryManager;
    @Autowired
    private IDeliveryManager deliveryManager;
    @Autowired
    private RestUploadTransferService restUploadTransferService;
    @Autowired
    private WebApplicationContext context;
    @Autowired
    private ReviewShare reviewShare;
    @Autowired
    private IDownloadService downloadService;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private MeterRegistry meterRegistry;
    @Autowired
    private IDeliveryShareRepository deliveryShareRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IFileNodeRepository fileNodeRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Eight characters of a random UUID keep the user names and addresses of each test distinct.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void scanWithClamd() {
        // Points the clamav provider at the port of ClamdServer before the provider is switched
        // on.
        configManager.saveValue("dravanix.reviewing.provider.clamav.port", ClamdServer.port());
        configManager.saveValue("dravanix.reviewing.provider.clamav.activated", true);
    }

    @AfterEach
    void stopScanning() {
        // Switches scanning off again so it is only active during these tests.
        configManager.saveValue("dravanix.reviewing.provider.clamav.activated", false);
        SecurityContextHolder.clearContext();
    }

    @Test
    void aSecureMailIsDeliveredToEachRecipientAndReleasedOnceItsReviewIsClean() throws Exception {
        User sender = user("sender");
        User first = user("first");
        User second = user("second");
        // The counter and the highest audit ID are read first, so the checks below count only what
        // this send adds.
        double sentBefore = sentAtLevel10();
        long lastEvent = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Long.class);

        IDeliveryShare share = send(sender, "Contract " + run, "harmless content", first, second);

        // Reads each delivery's recipient UUID inside a transaction, leaving out deliveries
        // without a recipient.
        List<String> recipients = transactionTemplate.execute(_ -> deliveryShareRepository.findByUuid(share.getUuid())
                .getDeliveries().stream().map(IDelivery::getRecipient).filter(Objects::nonNull).map(IRecipient::getUuid).toList());
        assertThat(recipients).containsExactlyInAnyOrder(first.getUuid(), second.getUuid());
        // The level-10 counter goes up by one for the mail although it has two recipients.
        assertThat(sentAtLevel10()).isEqualTo(sentBefore + 1);
        // Exactly one DELIVERY_SENT event follows the earlier maximum ID, and its details contain
        // the share's UUID.
        assertThat(jdbcTemplate.queryForList("SELECT DETAILS FROM AUDITEVENT WHERE ID > ? AND EVENTTYPE = 'DELIVERY_SENT'",
                String.class, lastEvent)).singleElement().asString().contains(share.getUuid());
        // the share waits for its review, and nobody is told yet
        assertThat(deliveryShareRepository.findByUuid(share.getUuid()).getState()).isEqualTo(26);
        assertThat(mailsTo(first) + mailsTo(second)).isZero();

        // Runs the review now, so the test does not wait for it to happen on its own.
        reviewShare.reviewShare(share.getUuid());

        IDeliveryShare reviewed = deliveryShareRepository.findByUuid(share.getUuid());
        // After a clean review the state changes from 26 to 27, and each recipient then gets one
        // mail.
        assertThat(reviewed.getState()).isEqualTo(27);
        assertThat(reviewed.getReviewResult()).isEqualTo(ReviewShareResult.NOT_BLOCKED);
        assertThat(mailsTo(first)).isEqualTo(1);
        assertThat(mailsTo(second)).isEqualTo(1);
    }

    @Test
    void aShareWhoseFileCarriesTheTestSignatureIsBlockedAndCantBeDownloaded() throws Exception {
        User sender = user("infected-sender");
        User recipient = user("infected-recipient");
        // The test signature is wrapped in other text, so it is found inside the file and not as
        // its whole content.
        IDeliveryShare share = send(sender, "Invoice " + run, "xx" + ClamdServer.SIGNED_CONTENT + "yy", recipient);

        reviewShare.reviewShare(share.getUuid());

        assertThat(deliveryShareRepository.findByUuid(share.getUuid()).getReviewResult())
                .isEqualTo(ReviewShareResult.BLOCKED_BY_VIRUS_SCANNER);
        // the message still reaches the recipient, without its attachment
        assertThat(mailsTo(recipient)).isEqualTo(1);
        // and the sender is warned that the review failed
        assertThat(jdbcTemplate.queryForList("SELECT SUBJECT FROM EMAILNOTIFICATION WHERE TOADDRESS = ?", String.class,
                sender.getAddress())).singleElement().asString().contains("The review of a delivery failed");
        // The blocked share has no file nodes left.
        assertThat(fileNodeRepository.findAllByShareId(share.getId())).isEmpty();
        logIn(recipient);
        // The delivery is looked up as the recipient, inside a transaction.
        String deliveryUuid = transactionTemplate.execute(_ -> deliveryManager.findDeliveryFromShareByLoggedInUser(share.getUuid()).getUuid());
        // With no file nodes, creating a download ticket fails with a message about an empty list
        // of nodes.
        assertThatThrownBy(() -> downloadService.createDownloadTicketForDelivery(deliveryUuid, "127.0.0.1", null))
                .hasMessageContaining("empty list of nodes");
    }

    /**
     * The sender drafts a level-10 mail to the recipients, uploads one file with the given content
     * and sends it.
     */
    private IDeliveryShare send(User sender, String subject, String content, User... recipients) throws Exception {
        // The sender stays logged in for the whole draft, upload and delivery.
        logIn(sender);
        // Recipient addresses are joined with semicolons into a single string.
        String addresses = String.join(";", Arrays.stream(recipients).map(User::getAddress).toList());
        IDeliveryShare share = restDeliveryManager.createDelivery(subject, "Please read.", 10, addresses, 0, false,
                PlaintextPassword.from(null, "").get());
        // The platform charset encodes the content; the given contents are plain ASCII.
        byte[] bytes = content.getBytes();
        // Announces the file with its full length through MockMvc and gets back the node the
        // segment belongs to.
        FileNodePublicDTO file = DeliveryFiles.create(LoggedIn.mockMvc(context), share.getUuid(), "attachment.txt", bytes.length);
        // The whole file goes up as segment 0, its length given both as the segment size and as
        // the total.
        restUploadTransferService.createSegmentForDelivery(file.uuid(), 0, new ByteArrayInputStream(bytes), bytes.length, bytes.length);
        // The segment is committed with the hex MD5 of exactly the uploaded bytes.
        restUploadTransferService.commitSegmentForDelivery(file.uuid(), 0,
                HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)), bytes.length);
        Set<IDelivery> deliveries = deliveryManager.deliver(share.getUuid(), false);
        assertThat(deliveries).isNotEmpty();
        // Logs out again, so the test's own later steps run without the sender's login.
        SecurityContextHolder.clearContext();
        return share;
    }

    private double sentAtLevel10() {
        // Reads the sent counter tagged with security level 10, which each send here uses.
        return meterRegistry.get("dravanix.secumail.sent").tag("security_level", "10").counter().count();
    }

    private long mailsTo(User user) {
        // Loads every stored notification and counts those sent to the user's address.
        return transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(user.getAddress())).count());
    }

    /**
     * An employee, who may send to anybody.
     */
    private User user(String name) {
        User user = new User(name + "-" + run, name + "-" + run + "@example.org");
        user.setPasswordHash("hash of " + name);
        user.setFirstName("Sam");
        user.setLastName(name);
        user.setLanguage("en");
        user.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
        return userRepository.save(user);
    }

    /**
     * Logs the user in with ROLE_SENDER only.
     */
    private static void logIn(User user) {
        LoggedIn.as(user, List.of("ROLE_SENDER"));
    }
}
