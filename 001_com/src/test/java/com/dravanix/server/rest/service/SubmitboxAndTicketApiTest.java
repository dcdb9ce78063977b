/*
 * Runs three flows through MockMvc against the ticket, submit-box, mail and file endpoints,
 * switching the security context between named users and an anonymous caller as each step needs. A
 * ticket GET, for a SecuForm or for a submit-box upload ticket, logs the caller in as a user the
 * server picks, and the same MockHttpSession is passed to every later call so that login and its
 * permission carry over. Results are checked through the responses, the stored share, a direct SQL
 * read of the upload ticket, and mailsTo, which counts the notifications per address. Names and
 * addresses carry the run suffix.
 */
package com.dravanix.server.rest.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.DeliveryFiles;
import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IRecipient;
import com.dravanix.model.IRole;
import com.dravanix.model.ISecuForm;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.model.SecuFormRecipient;
import com.dravanix.server.model.SecuFormShare;
import com.dravanix.server.model.SubmitBox;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import com.jayway.jsonpath.JsonPath;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * A visitor's SecuForm session, opened with a ticket and used to submit to the form's recipients;
 * a submit box renamed by its owner, looked up publicly and ticketed anonymously behind its
 * captcha and its rate limit; and a submit-box invitation whose session submits a file to the box
 * owner. Each submitter is sent a confirmation.
 */
class SubmitboxAndTicketApiTest extends IntegrationTest {

    /**
     * Config key of the switch that puts a captcha in front of anonymous ticket requests; the test
     * that turns it on writes the earlier value back in a finally block.
     */
    private static final String TICKET_CAPTCHA = "dravanix.submitBox.ticket.captcha.enabled";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private ISecuFormManager secuFormManager;
    @Autowired
    private JdbcTemplate jdbcTemplate;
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
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Eight random characters per test instance, appended to every user name, address and box name
     * so runs do not collide.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private MockMvc mockMvc;

    @BeforeEach
    void setUp() {
        // A new MockMvc per test; the security context it works with is set by each test and
        // cleared after it.
        mockMvc = LoggedIn.mockMvc(context);
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void aVisitorOpensASecuFormSessionWithATicketAndSubmitsToTheFormsRecipients() throws Exception {
        User formSender = user("form-sender", "GROUP_EMPLOYEE");
        User recipient = user("form-recipient", "GROUP_EMPLOYEE");
        User outsider = user("form-outsider", "GROUP_EMPLOYEE");
        // The admin in GROUP_ROOT is logged in with exactly the roles stored for it, which the
        // form-manager calls below run under.
        logInWithRoles(user("form-admin", "GROUP_ROOT"));
        // The form names formSender as its sender, and the ticket session later takes on that
        // identity.
        ISecuForm form = secuFormManager.createSecuForm("Contact " + run, formSender);
        SecuFormRecipient formRecipient = new SecuFormRecipient();
        formRecipient.setUser(recipient);
        // The form's only recipient is the user recipient; outsider is left out so that addressing
        // it can be refused.
        secuFormManager.createOrUpdateSecuFormRecipient(formRecipient, form.getUuid());
        // The visitor starts as an anonymous caller before asking for the ticket.
        logInAnonymously();

        // This one session carries the ticket's login and the permitted form uuid into the submit
        // and send calls.
        MockHttpSession session = new MockHttpSession();
        // The ticket answer must carry a nonblank anticsrfattr header.
        mockMvc.perform(get("/api/2/ticket/" + form.getUuid()).session(session))
                .andExpect(status().isOk())
                .andExpect(result -> assertThat(result.getResponse().getHeader("anticsrfattr")).isNotBlank());
        // the session is the form's sender's, for this form only
        assertThat(((UserPrincipal) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUserUuid())
                .isEqualTo(formSender.getUuid());
        // The session stores which form it may submit to, under the attribute name shown.
        assertThat(session.getAttribute("dravanix.permitted.secuform.uuid")).isEqualTo(form.getUuid());
        // an unknown form is refused by the form lookup, answered as an error
        mockMvc.perform(get("/api/2/ticket/" + UUID.randomUUID()).session(session)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.error").value("IllegalArgumentException"));

        // only the form's recipients may be addressed (the refusal is answered by the REST exception handler)
        submit(session, form, outsider).andExpect(status().isForbidden());
        // submit names the recipient as a bcc address and the visitor's address as submitter; the
        // same call naming the outsider was refused with 403 just above.
        String created = submit(session, form, recipient).andExpect(status().isOk())
                .andExpect(jsonPath("$.mail.secuFormIdentifier").value(form.getUuid()))
                .andReturn().getResponse().getContentAsString();
        // The mail uuid also names the share, which is read back by it below.
        String mail = JsonPath.read(created, "$.mail.uuid");
        // Sending uses the same session, so it runs as the form's sender.
        mockMvc.perform(post("/api/2/mail/" + mail + "/send").session(session)).andExpect(status().isOk());

        // delivered to the form's recipient, who is told; the share keeps the visitor's address
        transactionTemplate.executeWithoutResult(_ -> {
            // The share is read inside a transaction so its deliveries and submitter can be
            // loaded.
            SecuFormShare share = (SecuFormShare) deliveryShareRepository.findByUuid(mail);
            // Deliveries with a null recipient are skipped, and the rest must name exactly the
            // form's recipient.
            assertThat(share.getDeliveries()).extracting(IDelivery::getRecipient).filteredOn(Objects::nonNull)
                    .extracting(IRecipient::getUuid).containsExactly(recipient.getUuid());
            assertThat(share.getSubmitter()).containsExactly("visitor-" + run + "@example.org");
        });
        // Each address gets exactly one notification: the recipient for the delivery, and the
        // visitor its confirmation.
        assertThat(mailsTo(recipient.getEmail())).isEqualTo(1);
        assertThat(mailsTo("visitor-" + run + "@example.org")).isEqualTo(1);
    }

    @Test
    void aSubmitBoxInvitationOpensATicketSessionWhoseSubmissionReachesTheBoxOwnerAndIsConfirmed() throws Exception {
        User owner = user("invite-owner", "GROUP_EMPLOYEE");
        String submitter = "invited-" + run + "@example.org";
        // The box is stored and made the owner's default box within one transaction, and its uuid
        // is returned for the ticket request.
        String boxUuid = transactionTemplate.execute(_ -> {
            User entity = entityManager.find(User.class, owner.getId());
            SubmitBox box = new SubmitBox(entity, "invite" + run);
            entityManager.persist(box);
            entity.setDefaultSubmitBox(box);
            return box.getUuid();
        });
        logInAnonymously();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The client address is random in 10.x.y.z with the last part from 1 to 254, since
        // nextInt(1, 255) excludes 255, so this request does not share a client network with the
        // other test.
        requestTicket(boxUuid, submitter, "10.%d.%d.%d".formatted(random.nextInt(256), random.nextInt(256), random.nextInt(1, 255)), "RIGHT")
                .andExpect(status().isOk());
        // The answer leaves out the ticket uuid, so it is read from UPLOADTICKET through the
        // sender row whose ADDRESS is the submitter, which also proves the request stored a user
        // for that address.
        String ticket = jdbcTemplate.queryForObject("SELECT t.UUID FROM UPLOADTICKET t JOIN USER u ON u.ID = t.SENDER_ID WHERE u.ADDRESS = ?",
                String.class, submitter);

        MockHttpSession session = new MockHttpSession();
        // Opening the upload ticket logs the session in as the submitter's user, as the next
        // assertion checks.
        mockMvc.perform(get("/api/2/ticket/submitbox/" + ticket).session(session)).andExpect(status().isOk());
        assertThat(((UserPrincipal) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUserUuid())
                .isEqualTo(userRepository.findByAddress(submitter).getUuid());
        // A SUBMITBOX mail names the ticket uuid, not a form, as its secuFormIdentifier.
        String created = mockMvc.perform(post("/api/2/mail").session(session).contentType(MediaType.APPLICATION_JSON).content("""
                        {"mail": {"type": "SUBMITBOX", "secuFormIdentifier": "%s", "body": "Here they are."}}""".formatted(ticket)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String mail = JsonPath.read(created, "$.mail.uuid");
        // the session attaches a file to its submission, in one segment
        byte[] content = "The signed papers.".getBytes(StandardCharsets.UTF_8);
        // DeliveryFiles.request registers a file of the content's length on the mail, 18 bytes for
        // "The signed papers.", and the answer's uuid names it in the upload calls.
        String file = JsonPath.read(mockMvc.perform(DeliveryFiles.request(mail, "papers.txt", content.length).session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.uuid");
        // The whole content goes up as segment 0 in the multipart part named files.
        mockMvc.perform(multipart("/api/2/file/" + file + "/upload/0").file(new MockMultipartFile("files", content)).session(session))
                .andExpect(status().isOk());
        // Committing the segment sends the hex MD5 of the bytes and their length, 18, which the
        // server can compare with what it received.
        mockMvc.perform(post("/api/2/file/" + file + "/upload/0/commit").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("""
                        {"segment": {"transferHash": "%s", "transferLength": %d}}""".formatted(
                        HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)), content.length)))
                .andExpect(status().isOk());
        // The file is committed as a whole before the mail is sent, and the sent mail reports a
        // total size of 18.
        mockMvc.perform(post("/api/2/file/" + file + "/upload/commit").session(session)).andExpect(status().isOk());
        mockMvc.perform(post("/api/2/mail/" + mail + "/send").session(session)).andExpect(status().isOk())
                .andExpect(jsonPath("$.mail.totalSize").value(content.length));

        // the invitation, then the confirmation
        assertThat(mailsTo(owner.getEmail())).isEqualTo(1);
        // The submitter has two mails, the invitation from the ticket request and the
        // confirmation; the owner has one, for the submission.
        assertThat(mailsTo(submitter)).isEqualTo(2);
        // a logged-in user who neither owns the share nor submitted it adds no file to it
        LoggedIn.as(user("box-outsider", "GROUP_EMPLOYEE"), List.of("ROLE_UI_USER", "ROLE_SENDER"));
        // The context is switched to an outsider while the session is reused, and adding a file to
        // the share is refused with 400.
        mockMvc.perform(DeliveryFiles.request(mail, "other.txt", 1).session(session)).andExpect(status().isBadRequest());
    }

    @Test
    void aSubmitBoxIsRenamedByItsOwnerShownReducedToThePublicAndTicketedBehindCaptchaAndRateLimit() throws Exception {
        User owner = user("box-owner", "GROUP_EMPLOYEE");
        // The box is stored as the owner's default box, so the owner's POST and GET on
        // /api/2/submitbox act on it.
        transactionTemplate.executeWithoutResult(_ -> {
            User entity = entityManager.find(User.class, owner.getId());
            SubmitBox box = new SubmitBox(entity, "box" + run);
            entityManager.persist(box);
            entity.setDefaultSubmitBox(box);
        });
        String name = "renamed" + run;

        // The owner is logged in with ROLE_UI_USER only.
        LoggedIn.as(owner, List.of("ROLE_UI_USER"));
        // Posting a name and the enabled flag changes the owner's box; the owner's own answer
        // includes a nonempty randomUrlPart.
        String changed = mockMvc.perform(post("/api/2/submitbox").contentType(MediaType.APPLICATION_JSON).content("""
                        {"submitbox": {"name": "%s", "enabled": true}}""".formatted(name)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.submitbox.name").value(name))
                .andExpect(jsonPath("$.submitbox.randomUrlPart").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        String boxUuid = JsonPath.read(changed, "$.submitbox.uuid");
        // A GET as the owner shows the new name was stored.
        mockMvc.perform(get("/api/2/submitbox")).andExpect(jsonPath("$.submitbox.name").value(name));

        logInAnonymously();
        // The public lookup goes by the new name, answers the uuid and enabled flag, hides
        // randomUrlPart and carries no error.
        mockMvc.perform(get("/api/2/submitbox/" + name)).andExpect(status().isOk())
                .andExpect(jsonPath("$.submitbox.uuid").value(boxUuid))
                .andExpect(jsonPath("$.submitbox.enabled").value(true))
                .andExpect(jsonPath("$.submitbox.randomUrlPart").doesNotExist())
                .andExpect(jsonPath("$.error").doesNotExist());

        String submitter = "submitter-" + run + "@example.org";
        // The setting as found is kept, so the finally block can write it back whether or not the
        // checks pass.
        Serializable captchaBefore = configManager.findValue(TICKET_CAPTCHA);
        try {
            configManager.saveValue(TICKET_CAPTCHA, true);
            // a client network of its own, so that its budget (two tickets) is this test's alone
            ThreadLocalRandom random = ThreadLocalRandom.current();
            String client = "10.%d.%d.%d".formatted(random.nextInt(256), random.nextInt(256), random.nextInt(1, 255));
            // A wrong answer is refused with captchaWrong, and the two right requests after it
            // still succeed before the third gets 429.
            requestTicket(boxUuid, submitter, client, "WRONG").andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.error.error").value("captchaWrong"));
            for (int i = 0; i < 2; i++) {
                // Each accepted answer echoes the submitter's email but never the ticket uuid.
                requestTicket(boxUuid, submitter, client, "RIGHT").andExpect(status().isOk())
                        .andExpect(jsonPath("$.submitTicketProcess.recipientEmail").value(submitter))
                        .andExpect(jsonPath("$.submitTicketProcess.uuid").doesNotExist());
            }
            // The third right request from the same client is refused with 429 and the message key
            // submit.ticket.cant.be.created.
            requestTicket(boxUuid, submitter, client, "RIGHT").andExpect(status().isTooManyRequests())
                    .andExpect(jsonPath("$.error.error").value("submit.ticket.cant.be.created"));
        } finally {
            configManager.saveValue(TICKET_CAPTCHA, captchaBefore);
        }
        // each ticket mails the submitter the link
        assertThat(mailsTo(submitter)).isEqualTo(2);
    }

    /**
     * Counts every stored notification to exactly this address, in a transaction; since addresses
     * carry run, mails from other runs are not counted.
     */
    private long mailsTo(String address) {
        return transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(address)).count());
    }

    /**
     * An anonymous ticket request from the client, answering the captcha drawn as "RIGHT".
     */
    private ResultActions requestTicket(String boxUuid, String submitter, String client, String answer) throws Exception {
        // Each request gets a new session whose stored captcha is RIGHT, so the answer RIGHT
        // passes and WRONG fails; the post-processor sets the remote address, which lets a caller
        // use its own client network.
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("KAPTCHA_SESSION_KEY", "RIGHT");
        return mockMvc.perform(post("/api/2/submitbox/createSubmitTicket").param("kaptcha", answer).session(session)
                .with(request -> {
                    request.setRemoteAddr(client);
                    return request;
                })
                .contentType(MediaType.APPLICATION_JSON).content("""
                        {"submitTicketProcess": {"submitBoxUuid": "%s", "recipientEmail": "%s", "userLanguage": "en",
                                                 "subject": "Your documents", "body": "Please upload them."}}""".formatted(boxUuid, submitter)));
    }

    private ResultActions submit(MockHttpSession session, ISecuForm form, User to) throws Exception {
        // The form's uuid goes in secuFormIdentifier, the addressee as the only bcc recipient, and
        // a run-specific visitor address as submitter.
        return mockMvc.perform(post("/api/2/mail").session(session).contentType(MediaType.APPLICATION_JSON).content("""
                {"mail": {"type": "SECUFORM", "secuFormIdentifier": "%s", "subject": "SecuForm Delivery", "body": "My question.",
                          "bccRecipients": ["%s"], "submitterEmails": ["visitor-%s@example.org"]}}""".formatted(form.getUuid(), to.getEmail(), run)));
    }

    private static void logInAnonymously() {
        // An anonymous token with ROLE_ANONYMOUS stands for a caller who has not logged in.
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
    }

    private void logInWithRoles(User user) {
        // The roles are read in a transaction from the user found again by id, and their names are
        // handed to LoggedIn.as.
        LoggedIn.as(user, transactionTemplate.execute(_ -> entityManager.find(User.class, user.getId()).getRoles().stream()
                .map(IRole::getName).toList()));
    }

    private User user(String name, String group) {
        // Saves through the user repository and returns what save returns, with the user in the
        // group found by name and a name-run address.
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            user.addGroup(userGroupRepository.findByName(group));
            return userRepository.save(user);
        });
    }
}
