/*
 * Integration tests that drive the mail API as a REST client would, switching the logged-in user
 * between sender, recipients and an outsider with LoggedIn.as on one MockMvc. The first test
 * drafts a mail, uploads its 53-byte attachment as two committed segments, sends it and runs the
 * share review. It then checks notifications, the recipient's view and download, delivery state
 * and audit rows through JDBC, the outsider's refusal, the sender's download list, forwarding, and
 * deletion under both values of the deletable setting. The second test sends to an unknown address
 * and checks, through the user-group join table, which group the new user lands in. Clamd settings
 * point at the test ClamdServer before each test and are restored after it.
 */
package com.dravanix.server.rest.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.DeliveryFiles;
import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.secumails.domain.delivery.application.ReviewShare;
import com.dravanix.secumails.domain.delivery.infrastructure.FileNodePublicDTO;
import com.dravanix.server.manager.review.ClamdServer;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * A secure mail as a REST client handles it: drafted, its attachment sent in segments through the
 * file API, sent to two recipients, read and downloaded by one of them (after the clamd review
 * released it), refused to an outsider, forwarded, and deleted while its setting allows it; and a
 * mail to an address nobody has yet, which signs its recipient up into the default group.
 */
class MailApiTest extends IntegrationTest {

    /**
     * Configuration keys of the clamd review provider; each is overwritten before a test and
     * restored after it.
     */
    private static final String CLAMD_PORT = "dravanix.reviewing.provider.clamav.port";
    private static final String CLAMD_ACTIVATED = "dravanix.reviewing.provider.clamav.activated";
    /**
     * Switch that allows deleting a share; the first test sets both values and restores the old
     * one.
     */
    private static final String DELETABLE = "dravanix.delivery.share.deletable";
    /**
     * Browser User-Agent sent with each segment download and with the download commit.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64; rv:140.0) Gecko/20100101 Firefox/140.0";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private ReviewShare reviewShare;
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

    private final String run = UUID.randomUUID().toString().substring(0, 8);
    /**
     * 53 ASCII bytes, split below at byte 20 into segments of 20 and 33 bytes.
     */
    private final byte[] content = "A contract sent in two segments through the file API.".getBytes();
    /**
     * Set per test in scanWithClamd; the previous clamd settings are kept in the two fields below
     * for restore().
     */
    private MockMvc mockMvc;
    private Serializable portBefore;
    private Serializable activatedBefore;

    /**
     * Records the current clamd port and activation, then points the review at the test
     * ClamdServer and switches it on, so reviewShare in the test scans through it.
     */
    @BeforeEach
    void scanWithClamd() {
        mockMvc = LoggedIn.mockMvc(context);
        portBefore = configManager.findValue(CLAMD_PORT);
        activatedBefore = configManager.findValue(CLAMD_ACTIVATED);
        configManager.saveValue(CLAMD_PORT, ClamdServer.port());
        configManager.saveValue(CLAMD_ACTIVATED, true);
    }

    /**
     * Puts the clamd settings back and clears the login, so the next test sees neither.
     */
    @AfterEach
    void restore() {
        configManager.saveValue(CLAMD_ACTIVATED, activatedBefore);
        configManager.saveValue(CLAMD_PORT, portBefore);
        SecurityContextHolder.clearContext();
    }

    @Test
    void aSecureMailIsSentWithItsAttachmentReadAndDownloadedByItsRecipientForwardedAndDeleted() throws Exception {
        User sender = user("sender");
        User first = user("first");
        User second = user("second");
        User third = user("third");
        User outsider = user("outsider");

        // the draft, its attachment in two segments, and the send
        logIn(sender);
        // Creates the draft as the sender with both recipients in bccRecipients; the response
        // holds the mail uuid used in every later path.
        String draft = mockMvc.perform(post("/api/2/mail").contentType(MediaType.APPLICATION_JSON).content("""
                        {"mail": {"type": "MAIL", "subject": "Contract %s", "body": "Please read.", "securityLevel": 10,
                                  "bccRecipients": ["%s", "%s"]}}""".formatted(run, first.getEmail(), second.getEmail())))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.mail.subject").value("Contract " + run))
                .andReturn().getResponse().getContentAsString();
        String mail = JsonPath.read(draft, "$.mail.uuid");
        // Registers the attachment on the mail with its full length of 53 bytes before any segment
        // is sent.
        FileNodePublicDTO file = DeliveryFiles.create(mockMvc, mail, "contract.txt", content.length);
        // Segment 0 holds bytes 0 to 19, segment 1 bytes 20 to 52.
        byte[][] segments = {Arrays.copyOfRange(content, 0, 20), Arrays.copyOfRange(content, 20, content.length)};
        // Each segment is uploaded under its index as the multipart part files, then committed
        // with its MD5 hex and length, 20 for index 0 and 33 for index 1.
        for (int index = 0; index < segments.length; index++) {
            String segmentPath = "/api/2/file/" + file.uuid() + "/upload/" + index;
            mockMvc.perform(multipart(segmentPath).file(new MockMultipartFile("files", "blob", "application/octet-stream", segments[index])))
                    .andExpect(status().isOk());
            mockMvc.perform(post(segmentPath + "/commit").contentType(MediaType.APPLICATION_JSON).content("""
                            {"segment": {"transferHash": "%s", "transferLength": %d}}""".formatted(md5(segments[index]), segments[index].length)))
                    .andExpect(status().isOk());
        }
        // After both segments the file as a whole is committed; the send below must report a
        // totalSize of the 53 bytes.
        mockMvc.perform(post("/api/2/file/" + file.uuid() + "/upload/commit")).andExpect(status().isOk());
        mockMvc.perform(post("/api/2/mail/" + mail + "/send"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.mail.totalSize").value(content.length));
        mockMvc.perform(get("/api/2/mail/" + mail)).andExpect(status().isOk())
                .andExpect(jsonPath("$.mail.bccRecipients", containsInAnyOrder(first.getEmail(), second.getEmail())));

        // the recipients are told once the review released the share
        assertThat(mailsTo(first) + mailsTo(second)).isZero();
        reviewShare.reviewShare(mail);
        assertThat(mailsTo(first)).isEqualTo(1);
        assertThat(mailsTo(second)).isEqualTo(1);

        // the recipient finds it, sees only the own address, and downloads the attachment
        logIn(first);
        mockMvc.perform(get("/api/2/mail/inbox")).andExpect(status().isOk())
                .andExpect(jsonPath("$.mails[*].uuid", hasItem(mail)));
        // The recipient sees the sender and, among the blind copies, only the own address.
        mockMvc.perform(get("/api/2/mail/" + mail)).andExpect(status().isOk())
                .andExpect(jsonPath("$.mail.from").value(sender.getEmail()))
                .andExpect(jsonPath("$.mail.bccRecipients", contains(first.getEmail())));
        // Downloads each segment by index and joins them in order; the joined bytes must equal the
        // 53 sent.
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        for (int index = 0; index < segments.length; index++) {
            downloaded.write(mockMvc.perform(get("/api/2/file/" + file.uuid() + "/download/" + index).header("User-Agent", USER_AGENT))
                    .andExpect(status().isOk())
                    .andExpect(header().string("Cache-Control", "no-store"))
                    .andReturn().getResponse().getContentAsByteArray());
        }
        assertThat(downloaded.toByteArray()).isEqualTo(content);
        // Commits the download of the mail; the delivery state, audit event and sender
        // notification checked below are expected after it.
        mockMvc.perform(post("/api/2/mail/" + mail + "/download/commit").header("User-Agent", USER_AGENT)).andExpect(status().isOk());

        // the last file downloaded: the delivery is consumed, the download audited, and the sender mailed
        assertThat(jdbcTemplate.queryForList("SELECT INTERACTIONSTATE FROM DELIVERY WHERE RECIPIENT_ID = ?",
                String.class, first.getId())).containsExactly("CONSUMED");
        // Exactly one DOWNLOAD_FINISHED audit event names the mail uuid.
        assertThat(jdbcTemplate.queryForList("SELECT DETAILS FROM AUDITEVENT WHERE EVENTTYPE = 'DOWNLOAD_FINISHED' AND DETAILS LIKE ?",
                String.class, "%" + mail + "%")).hasSize(1);
        assertThat(mailsTo(sender)).isEqualTo(1);

        // an outsider is refused by the method security of the mail API, and the refusal is audited
        long lastEvent = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Long.class);
        logIn(outsider);
        mockMvc.perform(get("/api/2/mail/" + mail)).andExpect(status().isForbidden());
        // Exactly one ACCESS_DENIED event since then, naming the route template and FORBIDDEN.
        assertThat(jdbcTemplate.queryForList("SELECT DETAILS FROM AUDITEVENT WHERE ID > ? AND EVENTTYPE = 'ACCESS_DENIED'",
                String.class, lastEvent)).singleElement().asString().contains("/api/2/mail/{mailUuid}", "FORBIDDEN");

        // the sender sees the download, and forwards the mail to a third recipient
        logIn(sender);
        // The filter picks each recipient's entry by address: one download time for first, none
        // for second.
        mockMvc.perform(get("/api/2/mail/" + mail + "/downloads")).andExpect(status().isOk())
                .andExpect(jsonPath("$.recipientDownloads[?(@.address == '%s')].downloadTimes[*]".formatted(first.getEmail()), hasSize(1)))
                .andExpect(jsonPath("$.recipientDownloads[?(@.address == '%s')].downloadTimes[*]".formatted(second.getEmail()), hasSize(0)));
        // Forwarding adds the third address, so the blind copies become all three.
        mockMvc.perform(post("/api/2/mail/" + mail + "/forward").contentType(MediaType.APPLICATION_JSON).content("""
                        {"command": {"recipients": ["%s"]}}""".formatted(third.getEmail())))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.mail.bccRecipients", containsInAnyOrder(first.getEmail(), second.getEmail(), third.getEmail())));

        // deleting needs its setting
        Serializable deletableBefore = configManager.findValue(DELETABLE);
        try {
            configManager.saveValue(DELETABLE, false);
            // With deleting off the request fails with 400 naming IllegalStateException, and the
            // share is still found.
            mockMvc.perform(delete("/api/2/mail/" + mail)).andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.error.error").value("IllegalStateException"));
            assertThat(deliveryShareRepository.findByUuid(mail)).isNotNull();
            configManager.saveValue(DELETABLE, true);
            // With deleting on it succeeds with 204, and the lookup after the finally block
            // returns null.
            mockMvc.perform(delete("/api/2/mail/" + mail)).andExpect(status().isNoContent());
        } finally {
            configManager.saveValue(DELETABLE, deletableBefore);
        }
        assertThat(deliveryShareRepository.findByUuid(mail)).isNull();
    }

    @Test
    void aMailToANewAddressSignsItsRecipientUpIntoTheDefaultRecipientGroup() throws Exception {
        // An address with the run suffix on another domain, so no user has it yet.
        String newcomer = "newcomer-" + run + "@example.net";
        logIn(user("inviter"));
        String draft = mockMvc.perform(post("/api/2/mail").contentType(MediaType.APPLICATION_JSON).content("""
                        {"mail": {"type": "MAIL", "subject": "Welcome", "body": "Hello.", "securityLevel": 10, "bccRecipients": ["%s"]}}"""
                        .formatted(newcomer)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Sending creates the recipient; the query joins USERGROUP, USER_USERGROUP and USER by
        // address and expects exactly one group, GROUP_GUEST.
        mockMvc.perform(post("/api/2/mail/" + JsonPath.read(draft, "$.mail.uuid") + "/send")).andExpect(status().isOk());
        assertThat(jdbcTemplate.queryForList("SELECT g.NAME FROM USERGROUP g JOIN USER_USERGROUP m ON m.GROUPS_ID = g.ID "
                + "JOIN USER u ON u.ID = m.USER_ID WHERE u.ADDRESS = ?", String.class, newcomer)).containsExactly("GROUP_GUEST");
    }

    /**
     * Loads all stored notifications in a transaction and counts those whose toAddress equals the
     * user's address; notifications from other tests go to other addresses, since every name here
     * carries the run suffix.
     */
    private long mailsTo(User user) {
        return transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(user.getAddress())).count());
    }

    /**
     * Saves a GROUP_EMPLOYEE user with password hash, names and language; the saved entity
     * supplies the id, email and address used in the checks.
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
     * Every actor gets the same three roles, so the outsider's refusal cannot come from these
     * roles, which the recipients share.
     */
    private static void logIn(User user) {
        LoggedIn.as(user, List.of("ROLE_UI_USER", "ROLE_SENDER", "ROLE_RECEIVER"));
    }

    /**
     * Lowercase hex MD5, 32 characters, sent as the segment's transferHash.
     */
    private static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }
}
