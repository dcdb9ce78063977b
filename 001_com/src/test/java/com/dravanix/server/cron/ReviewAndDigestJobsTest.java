/*
 * Integration tests that run scheduled job beans by calling doExecute directly rather than waiting
 * for Quartz. The first test points the reviewing configuration at a test clamd server, sends two
 * secure mails through the REST delivery manager and the upload transfer service, runs the review
 * job, and checks each share's stored state, its review result and the notifications sent to the
 * recipient. The second test writes a data room, a folder, two roles and a file straight into the
 * database with JDBC, uploads the content through the domain services, then runs the file review
 * and the digest job, and checks who got a mail. Every user, address and name carries the
 * per-instance run suffix, so rows left by other tests never match this test's lookups.
 */
package com.dravanix.server.cron;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.DeliveryFiles;
import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.filecontent.infrastructure.ReviewFileCronBean;
import com.dravanix.dataroom.domain.filecontent.model.StartFileContentUploadingService;
import com.dravanix.dataroom.domain.filecontent.model.UploadFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.UploadableFileContent;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.reporting.domain.dataroom.infrastructure.AggregateFileSharedNotificationsCronBean;
import com.dravanix.secumails.domain.delivery.application.ReviewShareResult;
import com.dravanix.secumails.domain.delivery.infrastructure.FileNodePublicDTO;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.manager.delivery.RestDeliveryManager;
import com.dravanix.server.manager.review.ClamdServer;
import com.dravanix.server.manager.transfer.RestUploadTransferService;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.PlaintextPassword;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The review job releases the secure mails waiting for their malware review and blocks an infected
 * one (clamd with its test signature); the data room digest tells a member of a room about a file
 * another member shared there.
 */
class ReviewAndDigestJobsTest extends IntegrationTest {

    /**
     * Review job for secure mail shares, run directly through doExecute in the first test.
     */
    @Autowired
    private ReviewCronBean reviewCronBean;
    /**
     * Review job for data room file content; the second test runs it before the digest so that the
     * file counts as shared.
     */
    @Autowired
    private ReviewFileCronBean reviewFileCronBean;
    @Autowired
    private AggregateFileSharedNotificationsCronBean aggregateFileSharedNotificationsCronBean;
    @Autowired
    private RestDeliveryManager restDeliveryManager;
    @Autowired
    private IDeliveryManager deliveryManager;
    @Autowired
    private RestUploadTransferService restUploadTransferService;
    @Autowired
    private WebApplicationContext context;
    @Autowired
    private StartFileContentUploadingService startFileContentUploadingService;
    @Autowired
    private UploadFileContentService uploadFileContentService;
    @Autowired
    private DomainEventPublisher domainEventPublisher;
    @Autowired
    private Files files;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IDeliveryShareRepository deliveryShareRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * The first eight characters of a random UUID, which are all hex digits because the first dash
     * comes at index 8; with JUnit's default of one instance per test method, each test gets its
     * own suffix.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        // Clears any authentication left in the thread-bound security context, for example when
        // send fails before reaching its own clearContext, so the next test starts with no user.
        SecurityContextHolder.clearContext();
    }

    @Test
    void theReviewJobReleasesACleanSecureMailAndBlocksAnInfectedOne() throws Exception {
        User sender = user("sender");
        User recipient = user("recipient");
        // Both current values are kept as Serializable and written back unchanged in the finally
        // block, so the configuration shared with other integration tests is restored even when
        // sending or the review throws.
        Serializable scanPort = configManager.findValue("dravanix.reviewing.provider.clamav.port");
        Serializable scanning = configManager.findValue("dravanix.reviewing.provider.clamav.activated");
        configManager.saveValue("dravanix.reviewing.provider.clamav.port", ClamdServer.port());
        configManager.saveValue("dravanix.reviewing.provider.clamav.activated", true);
        IDeliveryShare clean;
        IDeliveryShare infected;
        try {
            // with a scanner active, sent mails wait for their review, and nobody is told yet
            clean = send(sender, "harmless content", recipient);
            // The signature is wrapped in other characters, so the scanner has to find it inside
            // the body rather than match the whole file.
            infected = send(sender, "xx" + ClamdServer.SIGNED_CONTENT + "yy", recipient);
            assertThat(mailsTo(recipient)).isEmpty();

            // The review runs inside the try, while the scanner settings still point at the test
            // server; after the finally block they are reset.
            reviewCronBean.doExecute();
        } finally {
            configManager.saveValue("dravanix.reviewing.provider.clamav.port", scanPort);
            configManager.saveValue("dravanix.reviewing.provider.clamav.activated", scanning);
        }

        // The share is read again from the repository because the object returned by send reflects
        // its state before the review.
        IDeliveryShare released = deliveryShareRepository.findByUuid(clean.getUuid());
        assertThat(released.getState()).isEqualTo(27);
        assertThat(released.getReviewResult()).isEqualTo(ReviewShareResult.NOT_BLOCKED);
        assertThat(deliveryShareRepository.findByUuid(infected.getUuid()).getReviewResult())
                .isEqualTo(ReviewShareResult.BLOCKED_BY_VIRUS_SCANNER);
        // Both shares leave the review queue, whether released or blocked, so a later run does not
        // scan them again.
        assertThat(deliveryManager.findDeliverySharesUuidsForReview()).doesNotContain(clean.getUuid(), infected.getUuid());
        // the recipient hears of both messages, the blocked one without its attachment
        assertThat(mailsTo(recipient)).hasSize(2);
    }

    @Test
    void theDigestTellsAMemberOfTheRoomAboutAFileSharedThere() throws Exception {
        User sharer = user("sharer");
        User member = user("member");
        User outsider = user("outsider");
        // Rows are written straight to the tables: the sharer is OWNER and the member is VIEWER,
        // while the outsider gets no role and therefore must get no mail.
        UUID room = dataroom("Board " + run);
        // The folder's parent id is the room id itself, so the folder sits at the top level of the
        // room.
        UUID folder = folder(room, "Minutes " + run);
        role(sharer, room, "OWNER");
        role(member, room, "VIEWER");
        byte[] content = "Minutes of the meeting.".getBytes(StandardCharsets.UTF_8);
        // The declared size is the content's byte length, 23 here, so it matches the bytes
        // uploaded next.
        UUID file = announcedFile(sharer, folder, room, "minutes-" + run + ".txt", content.length);
        // The upload is started as the sharer, whose UUID string becomes the user id; get() takes
        // the result out and relies on announcedFile having allocated content for this file.
        UploadableFileContent uploadable = startFileContentUploadingService
                .startFileContentUploading(FileId.from(file), SecutransferUserId.from(UUID.fromString(sharer.getUuid()))).get();
        uploadFileContentService.uploadFileContent(uploadable, new ByteArrayInputStream(content)).get();
        // no scanner is active: the review accepts the file, which is then shared in the room
        reviewFileCronBean.doExecute();

        // The digest runs after the file review, because it reports files that are already shared
        // in the room.
        aggregateFileSharedNotificationsCronBean.doExecute();

        assertThat(mailsTo(member)).singleElement().extracting(EmailNotification::getContent).asString()
                .contains("Board " + run, "Minutes " + run, "minutes-" + run + ".txt");
        // The sharer is not told about a file they shared themselves.
        assertThat(mailsTo(sharer)).isEmpty();
        assertThat(mailsTo(outsider)).isEmpty();
        // The count covers the whole activity table, so the digest must leave no pending
        // shared-file activity behind, including any left by other tests.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM DATAROOMFILESHAREDACTIVITY", Long.class)).isZero();
    }

    /**
     * The sender drafts a level-10 mail to the recipient, uploads one file with the given content
     * and sends it; the share then waits for its review.
     */
    private IDeliveryShare send(User sender, String content, User recipient) throws Exception {
        // Logs in as the sender with ROLE_SENDER, so the REST and upload calls below act on the
        // sender's behalf.
        LoggedIn.as(sender, List.of("ROLE_SENDER"));
        IDeliveryShare share = restDeliveryManager.createDelivery("Report " + run, "Please read.", 10, recipient.getAddress(), 0, false,
                PlaintextPassword.from(null, "").get());
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Registers the attachment for the share through the web layer, using MockMvc built on the
        // application context, and declares its size in bytes.
        FileNodePublicDTO file = DeliveryFiles.create(LoggedIn.mockMvc(context), share.getUuid(), "report.txt", bytes.length);
        // The whole content is uploaded as a single segment with index 0.
        restUploadTransferService.createSegmentForDelivery(file.uuid(), 0, new ByteArrayInputStream(bytes), bytes.length, bytes.length);
        // The commit carries the hex MD5 digest of the same bytes, so the checksum matches the
        // segment that was uploaded.
        restUploadTransferService.commitSegmentForDelivery(file.uuid(), 0,
                HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)), bytes.length);
        deliveryManager.deliver(share.getUuid(), false);
        // Logs out before the checks and before returning, so the next send logs in fresh and the
        // review job later runs with no user set.
        SecurityContextHolder.clearContext();
        // Precondition for the review test: a share that has been delivered while a scanner is
        // active is in the review queue.
        assertThat(deliveryManager.findDeliverySharesUuidsForReview()).contains(share.getUuid());
        return share;
    }

    private List<EmailNotification> mailsTo(User user) {
        // Loads every stored notification inside a transaction and keeps those whose recipient
        // address equals the user's; because addresses carry the run suffix, only this test's
        // mails match.
        return transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(user.getAddress())).toList());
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
        // The group is looked up by name, so GROUP_EMPLOYEE must already exist in the test
        // database.
        user.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
        return userRepository.save(user);
    }

    private UUID dataroom(String name) {
        UUID id = UUID.randomUUID();
        // The room is stored unencrypted, and its id is written as 16 raw bytes, as all id columns
        // here are.
        insert("INSERT INTO DATAROOMDATABASEENTITY (DATAROOMID, ENCRYPTED, NAME) VALUES (?, false, ?)", bytes(id), name);
        return id;
    }

    private UUID folder(UUID room, String name) {
        UUID id = UUID.randomUUID();
        insert("INSERT INTO FOLDERDATABASEENTITY (FOLDERID, NAME, PARENTID, DATAROOMID) VALUES (?, ?, ?, ?)",
                bytes(id), name, bytes(room), bytes(room));
        return id;
    }

    private void role(User user, UUID room, String role) {
        // The user's UUID string is parsed and turned into the same 16-byte form as the room id,
        // so the role row joins with both.
        insert("INSERT INTO ASSIGNEDACCESSROLEDATABASEENTITY (TOSECUTRANSFERUSERID, FORDATAROOMID, ACCESSROLENAME) VALUES (?, ?, ?)",
                bytes(UUID.fromString(user.getUuid())), bytes(room), role);
    }

    /**
     * A file as the data room announces it for sharing: its row, then the file itself published,
     * which allocates its content.
     */
    private UUID announcedFile(User sharer, UUID parent, UUID room, String name, long size) {
        UUID id = UUID.randomUUID();
        // The row starts in state INTENDED_FOR_SHARING, with the room as its containing data room
        // and the sharer's id, which the digest later reports on.
        insert("INSERT INTO FILEDATABASEENTITY (FILEID, NAME, SIZE, PARENTID, CONTAININGDATAROOM, SHARER, STATE)"
                + " VALUES (?, ?, ?, ?, ?, ?, 'INTENDED_FOR_SHARING')", bytes(id), name, size, bytes(parent), bytes(room),
                bytes(UUID.fromString(sharer.getUuid())));
        // The file is loaded through the domain repository and published as an event; orElseThrow
        // fails the test if the row just inserted cannot be read back as a file.
        domainEventPublisher.publish(files.findById(FileId.from(id)).orElseThrow());
        return id;
    }

    private void insert(String sql, Object... values) {
        // Each insert commits in its own transaction before the next step, so services that read
        // in their own transactions see the row.
        transactionTemplate.executeWithoutResult(_ -> jdbcTemplate.update(sql, values));
    }

    private static byte[] bytes(UUID uuid) {
        // The most significant half is written first, in ByteBuffer's default big-endian order;
        // for example, 00000000-0000-0001-0000-000000000002 becomes seven zero bytes, then 01,
        // then seven zero bytes, then 02.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
