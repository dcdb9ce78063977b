/*
 * Integration tests of account administration that check both the stored User and the audit rows
 * in the AUDITEVENT table. Before each test a fresh GROUP_ROOT user becomes the authenticated
 * principal, the temporary-lock setting is switched on, and the highest audit ID is noted.
 * eventOf() then reads only rows above that ID and expects exactly one row per event type and
 * account. The first test drives creation, an audited change, a lock and an administrator unlock,
 * in that order. The second registers login failures past the configured limit.
 */
package com.dravanix.server.manager.user;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.manager.bruteforce.IBruteForceManager;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.model.AccountCreationSource;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * A user account through its life as a root administrator manages it, with temporary locks
 * switched on: created through UserManager, changed and put in a group through SaveUser, locked
 * and unlocked again, each step leaving its audit entry. Too many failed logins lock the account
 * the same way, mail its owner, and an administrator's unlock forgives the failures.
 */
class UserLifecycleTest extends IntegrationTest {

    /**
     * Configuration key switched on in the setup and back off in restore().
     */
    private static final String TEMPORARY_LOCK = "dravanix.bruteforce.lock.temporary";
    /**
     * Parses the DETAILS text of audit rows into JSON trees.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    @Autowired
    private IUserManager userManager;
    @Autowired
    private SaveUser saveUser;
    @Autowired
    private AuditAccountChanged auditAccountChanged;
    @Autowired
    private AccountUnlockService accountUnlockService;
    @Autowired
    private IBruteForceManager bruteForceManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Principal of the current administrator. Its UUID is expected as the creator of accounts made
     * through userManager.
     */
    private UserPrincipal admin;
    /**
     * Highest AUDITEVENT ID before the test, or 0 when the table is empty. For example, with IDs
     * up to 41, only rows 42 and later are treated as this test's events.
     */
    private long lastEventBefore;

    @BeforeEach
    void logInAsRootAdministratorWithTemporaryLocks() {
        String name = "lifecycle-admin-" + UUID.randomUUID().toString().substring(0, 8);
        // The principal is built inside the transaction, so the saved user's roles are read while
        // the entity is still managed.
        admin = transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName("GROUP_ROOT"));
            User saved = userRepository.save(user);
            return new UserPrincipal(saved.getUuid(), saved.getUsername(), saved.getEmail(),
                    saved.getRoles().stream().map(IRole::getName).toList(), true, saved.getSessionRevision());
        });
        // An authenticated token carrying the principal's authorities, so the calls below run as
        // this administrator, as the createdBy check shows.
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        configManager.saveValue(TEMPORARY_LOCK, true);
        // COALESCE turns the null maximum of an empty table into 0.
        lastEventBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Map.of(), Long.class);
    }

    @AfterEach
    void restore() {
        // Sets the value to false whatever it held before the test, then removes the login.
        configManager.saveValue(TEMPORARY_LOCK, false);
        SecurityContextHolder.clearContext();
    }

    @Test
    void aUserIsCreatedChangedLockedAndUnlockedWithItsAuditTrail() {
        String email = "lifecycle-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";

        // The returned IUser is reloaded by UUID, so the checks run on the stored entity.
        IUser created = userManager.createUser(email, "en", true, false, AccountCreationSource.SECUMAIL_RECIPIENT);

        User stored = load(created.getUuid());
        assertThat(stored.getEmail()).isEqualTo(email);
        assertThat(stored.getDefaultSubmitBox()).isNotNull();
        assertThat(stored.getCreatedBy()).isEqualTo(admin.getUserUuid());
        // The creation event must list GROUP_GUEST as its only assigned group, LOCAL as
        // authentication source, and the creation source passed in.
        JsonNode createdColumns = eventOf("ACCOUNT_CREATED", email).path("columns");
        assertThat(createdColumns.path("GROUPS_ASSIGNED").values()).extracting(JsonNode::asString).containsExactly("GROUP_GUEST");
        assertThat(createdColumns.path("AUTHENTICATION_SOURCE").asString()).isEqualTo("LOCAL");
        assertThat(createdColumns.path("CREATION_SOURCE").asString()).isEqualTo("SECUMAIL_RECIPIENT");

        // changed by an administrator: a new name and a further group
        transactionTemplate.executeWithoutResult(_ -> auditAccountChanged.administeredAccountChanged(load(created.getUuid()), false, user -> {
            ((User) user).setFirstName("Ada");
            // The callback receives the freshly loaded user. The single change event must list
            // exactly FIRST_NAME and GROUPS, matching the first name set above and the group added
            // here.
            saveUser.addUserToUserGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"), user);
            return saveUser.saveUser(user);
        }));

        // The new group membership is stored, and the change names may appear in either order.
        assertThat(load(created.getUuid()).isMemberOfGroup("GROUP_EMPLOYEE")).isTrue();
        assertThat(eventOf("ACCOUNT_CHANGED", email).path("changes").values())
                .extracting(change -> change.path("name").asString())
                .containsExactlyInAnyOrder("FIRST_NAME", "GROUPS");

        // locked for an hour, then unlocked by an administrator
        Instant lockedUntil = Instant.now().plus(Duration.ofHours(1));
        // Locked until one hour from now with reason BRUTE_FORCE, and the call must return true.
        // With temporary locks on, the audit row records mode TEMPORARY and a non-empty
        // LOCKED_UNTIL.
        Boolean lockedNow = transactionTemplate.execute(_ -> userManager.lockAccount(load(created.getUuid()), lockedUntil, "BRUTE_FORCE"));
        assertThat(lockedNow).isTrue();

        assertThat(load(created.getUuid()).isLocked()).isTrue();
        JsonNode lockedColumns = eventOf("ACCOUNT_LOCKED", email).path("columns");
        assertThat(lockedColumns.path("LOCK_MODE").asString()).isEqualTo("TEMPORARY");
        assertThat(lockedColumns.path("LOCK_REASON").asString()).isEqualTo("BRUTE_FORCE");
        assertThat(lockedColumns.path("LOCKED_UNTIL").asString()).isNotEmpty();

        // The administrator's unlock must also return true, clear lockedUntil, and audit
        // ADMINISTRATOR as the reason.
        Boolean unlockedNow = transactionTemplate.execute(_ -> accountUnlockService.unlockByAdministrator(load(created.getUuid())));
        assertThat(unlockedNow).isTrue();

        assertThat(load(created.getUuid()).getLockedUntil()).isNull();
        assertThat(eventOf("ACCOUNT_UNLOCKED", email).path("columns").path("UNLOCK_REASON").asString()).isEqualTo("ADMINISTRATOR");
    }

    @Test
    void tooManyFailedLoginsLockTheAccountUntilAnAdministratorUnlocksIt() {
        String email = "brute-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        IUser created = userManager.createUser(email, "en", true, false, AccountCreationSource.SECUMAIL_RECIPIENT);
        // Read from configuration, so the loop follows whatever limit is set.
        int maxFailures = configManager.findValueInteger("dravanix.bruteforce.max.auth.failures");

        // Runs maxFailures + 1 times, one failure past the limit: with a limit of 5, six failures
        // are registered, all for the e-mail and all from the same address.
        for (int attempt = 0; attempt <= maxFailures; attempt++) {
            bruteForceManager.registerAuthenticationFailure(email, "RemoteAddress:192.0.2.20");
        }

        User locked = load(created.getUuid());
        assertThat(locked.isLocked()).isTrue();
        assertThat(locked.getLockReason()).isEqualTo("BRUTE_FORCE");
        assertThat(eventOf("ACCOUNT_LOCKED", email).path("columns").path("LOCK_REASON").asString()).isEqualTo("BRUTE_FORCE");
        // Mails are matched by recipient and subject. Exactly one lock mail must exist, and its
        // content must name the failing address.
        List<EmailNotification> lockMails = emailNotificationRepository.findAll().stream()
                .filter(mail -> email.equals(mail.getToAddress()) && "Your account has been locked".equals(mail.getSubject()))
                .toList();
        assertThat(lockMails).singleElement().satisfies(mail -> assertThat(mail.getContent()).contains("192.0.2.20"));
        // The failures are still recorded before the unlock, so the empty result afterwards shows
        // that the unlock cleared them.
        assertThat(failuresOf(created.getUuid())).isNotEmpty();

        transactionTemplate.executeWithoutResult(_ -> accountUnlockService.unlockByAdministrator(load(created.getUuid())));

        assertThat(load(created.getUuid()).isLocked()).isFalse();
        assertThat(failuresOf(created.getUuid())).isEmpty();
    }

    /**
     * Reads the user outside any transaction; callers that change it load it again inside one.
     */
    private User load(String uuid) {
        return (User) userRepository.findByUuid(uuid);
    }

    /**
     * The failure chains counted for the account, found by the login name they were counted for.
     */
    private List<?> failuresOf(String userUuid) {
        // Failures were registered under the e-mail, so they are matched on the e-mail, not on the
        // UUID.
        User user = load(userUuid);
        return bruteForceManager.getCurrentAuthenticationFailures().stream()
                .filter(info -> user.getEmail().equals(info.getAuthIdentifier()))
                .toList();
    }

    /**
     * The details of the one event of the type about the account written since the test began.
     */
    private JsonNode eventOf(String eventType, String affectedAccount) {
        // Only rows newer than lastEventBefore and of the given type are parsed. Of those, a row
        // is kept only when its AFFECTED_ACCOUNT equals the given e-mail.
        List<JsonNode> details = jdbcTemplate.queryForList(
                        "SELECT DETAILS FROM AUDITEVENT WHERE ID > :id AND EVENTTYPE = :type",
                        Map.of("id", lastEventBefore, "type", eventType), String.class).stream()
                .map(JSON::readTree)
                .filter(node -> affectedAccount.equals(node.path("columns").path("AFFECTED_ACCOUNT").asString()))
                .toList();
        // Exactly one event is required. No event or a duplicate fails the test here, before any
        // of its columns is read.
        assertThat(details).hasSize(1);
        return details.getFirst();
    }
}
