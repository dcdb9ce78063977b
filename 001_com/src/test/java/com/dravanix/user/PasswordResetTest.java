package com.dravanix.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dravanix.IntegrationTest;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.application.AuditPasswordResetRequested;
import com.dravanix.user.domain.user.infrastructure.SecutransferUserDatabaseRepository;
import com.dravanix.user.domain.user.model.RootPasswordResetPolicy;
import com.dravanix.user.domain.user.model.SecutransferUser;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUserPassword;
import com.dravanix.user.domain.user.model.SecutransferUserPasswordChanged;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordNotAllowedForRootAccount;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordProcessStarted;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The password-reset job through the user domain's beans, as the reset pages drive it: a request
 * for a user's address audits it, creates the reset ticket and mails its link; redeeming the
 * ticket with a new password stores its hash, completes and unlocks the account, audits the change
 * and confirms it by mail. An expired ticket is refused, and a ROOT account gets its own notice
 * instead of a ticket.
 */
class PasswordResetTest extends IntegrationTest {

    private static final String RESET_TYPE = "RESET_PASSWORD_PROCESS_TYPE_IDENTIFIER";
    private static final String NEW_PASSWORD = "N3w-Secret!pass";
    private static final JsonMapper JSON = JsonMapper.builder().build();

    @Autowired
    private SecutransferUsers secutransferUsers;
    @Autowired
    private AuditPasswordResetRequested auditPasswordResetRequested;
    @Autowired
    private RootPasswordResetPolicy rootPasswordResetPolicy;
    @Autowired
    private IProcessManager processManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    private long lastEventBefore;

    @BeforeEach
    void rememberLastAuditEvent() {
        lastEventBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Map.of(), Long.class);
    }

    @Test
    void aRequestedResetIsRedeemedWithANewPassword() {
        User stored = storeUser("GROUP_EMPLOYEE", 30, System.currentTimeMillis() + 3_600_000L);
        SecutransferUserEmail email = SecutransferUserEmail.from(" " + stored.getEmail().toUpperCase() + " ").get();

        // the request: audited, then the reset process starts for the account of the address
        auditPasswordResetRequested.passwordResetRequested(email, false);
        SecutransferUser user = secutransferUsers.findBy(SecutransferUserId.from(UUID.fromString(stored.getUuid()))).orElseThrow();
        assertThat(user.getEmail()).isEqualTo(email);
        secutransferUsers.trigger(SecutransferUserResetPasswordProcessStarted.now(user.getId(), user.getEmail()));

        JsonNode requested = eventOf("PASSWORD_RESET_REQUESTED", stored.getEmail()).path("columns");
        assertThat(requested.path("KNOWN_ACCOUNT").asString()).isEqualTo("true");
        String ticket = singleResetTicketOf(stored);
        assertThat(processManager.isProcessExpired(ticket)).isFalse();
        assertThat(processManager.isPasswordResetProcess(ticket)).isTrue();
        EmailNotification resetMail = singleMailTo(stored.getEmail(), "Reset your password");
        assertThat(resetMail.getContent()).contains("processTicket=" + ticket);

        // the redemption: the ticket names the account, whose new password is set
        SecutransferUser owner = ((SecutransferUserDatabaseRepository) secutransferUsers).findBy(ticket).orElseThrow();
        assertThat(owner.getId()).isEqualTo(user.getId());
        SecutransferUser changed = secutransferUsers.trigger(
                SecutransferUserPasswordChanged.now(owner.getId(), SecutransferUserPassword.from(NEW_PASSWORD).get()));
        processManager.finishProcessTicketsOfTypeForUser(changed.getId().getId().toString(), RESET_TYPE);

        User after = (User) userRepository.findByUuid(stored.getUuid());
        assertThat(passwordEncoder.matches(NEW_PASSWORD, after.getPasswordHash())).isTrue();
        assertThat(after.getState()).isEqualTo(40);
        assertThat(after.getLockedUntil()).isNull();
        assertThat(after.getForceNewPasswordDate()).isZero();
        assertThat(eventOf("ACCOUNT_UNLOCKED", stored.getEmail()).path("columns").path("UNLOCK_REASON").asString())
                .isEqualTo("PASSWORD_RESET");
        assertThat(eventOf("ACCOUNT_CHANGED", stored.getEmail()).path("changes").values())
                .anySatisfy(change -> assertThat(change.path("name").asString()).isEqualTo("PASSWORD"));
        singleMailTo(stored.getEmail(), "Your password has been changed");
        assertThat(resetTicketsOf(stored)).isEmpty();
    }

    @Test
    void anExpiredTicketIsRefused() {
        User stored = storeUser("GROUP_EMPLOYEE", 40, null);
        secutransferUsers.trigger(SecutransferUserResetPasswordProcessStarted.now(
                SecutransferUserId.from(UUID.fromString(stored.getUuid())), SecutransferUserEmail.from(stored.getEmail()).get()));
        String ticket = singleResetTicketOf(stored);

        // the pool's connections do not commit by themselves, so the update runs in a transaction
        transactionTemplate.executeWithoutResult(_ -> assertThat(jdbcTemplate.update(
                "UPDATE PROCESSTICKET SET EXPIRATIONTIMESTAMP = :past WHERE UUID = :uuid",
                Map.of("past", System.currentTimeMillis() - 1_000L, "uuid", ticket))).isEqualTo(1));

        // the reset page asks before it changes anything, and a ticket past its time is refused
        assertThat(processManager.isProcessExpired(ticket)).isTrue();
        assertThat(((User) userRepository.findByUuid(stored.getUuid())).getPasswordHash()).isEqualTo(stored.getPasswordHash());
    }

    @Test
    void aResetForTheRootAccountIsRefusedWithItsOwnMail() {
        User root = storeUser("GROUP_ROOT", 40, null);
        assertThat(rootPasswordResetPolicy.isSelfServiceResetAllowed()).isFalse();

        secutransferUsers.trigger(SecutransferUserResetPasswordNotAllowedForRootAccount.now(
                SecutransferUserId.from(UUID.fromString(root.getUuid()))));

        // the notice is sent by an @Async listener, so it may arrive on another thread
        await().atMost(Duration.ofSeconds(10))
                .untilAsserted(() -> singleMailTo(root.getEmail(), "Password reset not possible"));
        assertThat(resetTicketsOf(root)).isEmpty();
    }

    /**
     * A local account that has logged in before, in the given group and state, with its own
     * password and, when given, a lock until that time.
     */
    private User storeUser(String groupName, int state, Long lockedUntil) {
        String name = "pw-reset-" + UUID.randomUUID().toString().substring(0, 8);
        return transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash(passwordEncoder.encode("Old-Secret!pass1"));
            user.setLanguage("en");
            user.setState(state);
            user.setCurrentLoginDetails(System.currentTimeMillis() - 60_000L);
            user.setLockedUntil(lockedUntil);
            user.addGroup(userGroupRepository.findByName(groupName));
            return userRepository.save(user);
        });
    }

    private List<String> resetTicketsOf(User user) {
        return jdbcTemplate.queryForList("SELECT UUID FROM PROCESSTICKET WHERE USERUUID = :user AND PASSWORDRESETPROCESS = 1",
                Map.of("user", user.getUuid()), String.class);
    }

    private String singleResetTicketOf(User user) {
        List<String> tickets = resetTicketsOf(user);
        assertThat(tickets).hasSize(1);
        return tickets.getFirst();
    }

    private EmailNotification singleMailTo(String address, String subject) {
        List<EmailNotification> mails = emailNotificationRepository.findAll().stream()
                .filter(mail -> address.equals(mail.getToAddress()) && subject.equals(mail.getSubject()))
                .toList();
        assertThat(mails).hasSize(1);
        return mails.getFirst();
    }

    /**
     * The details of the one event of the type about the account written since the test began.
     */
    private JsonNode eventOf(String eventType, String affectedAccount) {
        List<JsonNode> details = jdbcTemplate.queryForList(
                        "SELECT DETAILS FROM AUDITEVENT WHERE ID > :id AND EVENTTYPE = :type",
                        Map.of("id", lastEventBefore, "type", eventType), String.class).stream()
                .map(JSON::readTree)
                .filter(node -> affectedAccount.equals(node.path("columns").path("AFFECTED_ACCOUNT").asString()))
                .toList();
        assertThat(details).hasSize(1);
        return details.getFirst();
    }
}
