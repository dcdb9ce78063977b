/*
 * Calls each cleanup cron bean directly, outside its schedule, against rows and files that the
 * test creates itself, then reads back by uuid with plain SQL which of them are left. The helpers
 * persist each entity in a transaction of its own, so the data is committed before any job runs.
 * The run suffix on mail addresses, user names and group names keeps this instance's data apart
 * from data left by other runs; nothing that survives is deleted afterwards. Storage binaries are
 * written and committed through the storage manager, then aged by setting the modified time of
 * their file on disk.
 */
package com.dravanix.server.cron;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.type.AccountCleanupAction;
import com.dravanix.server.cron.holder.AccountCleanupProgressHolder;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Segment;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.model.process.AuthenticationTicket;
import com.dravanix.server.model.process.ProcessTicket;
import com.dravanix.server.model.transfer.UploadTicket;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.storage.StorageOrphanedFilesCleanupCronBean;
import com.dravanix.util.HomeFolderUtil;

import jakarta.persistence.EntityManager;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The cleanup jobs, each run by itself on data made for it: failed mails past their retention,
 * expired process tickets and long-committed upload tickets, storage binaries that nothing holds,
 * and the accounts of groups that clean up idle users.
 */
class CleanupJobsTest extends IntegrationTest {

    /**
     * One day in milliseconds, the unit of the timestamps set on mails, tickets and users and of
     * the group cleanup periods.
     */
    private static final long DAY = Duration.ofDays(1).toMillis();
    private static final String DELIVERY_CLEANUP_SWITCH = "dravanix.delivery.cleanup.global.enabled";

    @Autowired
    private FailedEmailNotificationCleanupCronBean failedEmailNotificationCleanupCronBean;
    @Autowired
    private ExpiredTicketCleanupCronBean expiredTicketCleanupCronBean;
    @Autowired
    private CommittedUploadTicketCleanupCronBean committedUploadTicketCleanupCronBean;
    @Autowired
    private StorageOrphanedFilesCleanupCronBean storageOrphanedFilesCleanupCronBean;
    @Autowired
    private GroupBasedAccountCleanupCronBean groupBasedAccountCleanupCronBean;
    @Autowired
    private AccountCleanupProgressHolder accountCleanupProgressHolder;
    @Autowired
    private IStorageManager storageManager;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * The first eight characters of a random UUID, appended to the addresses and group names
     * created here.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void undeliverableMailsPastTheRetentionAreDeleted() {
        // Both limits are read from the configuration, so the three mails sit one day on either
        // side of the retention, and one retry below the maximum, whatever values are configured.
        int maxRetries = configManager.findValueInteger("dravanix.email.reliable.maxRetries");
        long retentionDays = configManager.findValueLong("dravanix.email.failed.notification.cleanup.retention.days");
        long now = System.currentTimeMillis();
        // For example, with a retention of 30 days, failedLongAgo is 31 days old at the maximum
        // retries, failedRecently is 29 days old, and stillRetried is 31 days old but one retry
        // short; only the first meets both conditions.
        String failedLongAgo = mail(maxRetries, now - (retentionDays + 1) * DAY);
        String failedRecently = mail(maxRetries, now - (retentionDays - 1) * DAY);
        String stillRetried = mail(maxRetries - 1, now - (retentionDays + 1) * DAY);

        failedEmailNotificationCleanupCronBean.doExecute();

        // remaining limits the query to these three uuids, so mails from other tests cannot upset
        // the exact-match assertion.
        assertThat(remaining("EMAILNOTIFICATION", failedLongAgo, failedRecently, stillRetried))
                .containsExactlyInAnyOrder(failedRecently, stillRetried);
    }

    @Test
    void expiredProcessTicketsAndUploadTicketsCommittedLongAgoAreDeleted() {
        long now = System.currentTimeMillis();
        String user = UUID.randomUUID().toString();
        // All the tickets are built in one transaction because the expired process ticket links to
        // the held authentication ticket, which must already be persisted.
        List<String> tickets = transactionTemplate.execute(_ -> {
            AuthenticationTicket held = persist(new AuthenticationTicket(user, now + DAY, Set.of("ROLE_USER")));
            AuthenticationTicket unheldExpired = persist(new AuthenticationTicket(user, now - DAY, Set.of()));
            ProcessTicket expired = new ProcessTicket(user, now - 1000);
            expired.setAuthenticationTickets(new HashSet<>(Set.of(held)));
            // List order: 0 is the expired process ticket, 1 the held authentication ticket, 2 the
            // unheld expired one, 3 a process ticket valid for another day, and 4 one with expiry
            // -1.
            return List.of(persist(expired).getUuid(), held.getUuid(), unheldExpired.getUuid(),
                    persist(new ProcessTicket(user, now + DAY)).getUuid(), persist(new ProcessTicket(user, -1)).getUuid());
        });
        // Every upload ticket is created two days back. Only the one in state 30 committed two
        // hours ago is expected to go; the one committed just now and the one in state 20 without
        // a commit date stay.
        String committedLongAgo = uploadTicket(30, Instant.now().minus(Duration.ofHours(2)));
        String committedJustNow = uploadTicket(30, Instant.now());
        String transferring = uploadTicket(20, null);

        expiredTicketCleanupCronBean.doExecute();
        committedUploadTicketCleanupCronBean.doExecute();

        // The ticket with expiry -1 survives alongside the still-valid one. The held
        // authentication ticket is deleted even though it expires tomorrow, together with the
        // process ticket that held it.
        assertThat(remaining("PROCESSTICKET", tickets.get(0), tickets.get(3), tickets.get(4)))
                .containsExactlyInAnyOrder(tickets.get(3), tickets.get(4));
        assertThat(remaining("AUTHENTICATIONTICKET", tickets.get(1), tickets.get(2))).isEmpty();
        assertThat(remaining("UPLOADTICKET", committedLongAgo, committedJustNow, transferring))
                .containsExactlyInAnyOrder(committedJustNow, transferring);
    }

    @Test
    void oldStorageBinariesThatNothingHoldsAreDeletedWhileTheDeliveryCleanupIsOn() throws Exception {
        // a file uploaded through the storage domain is stored under its node's uuid; a segment
        // names the slot it is stored in
        String node = transactionTemplate.execute(_ -> persist(new FileNode("stored.txt", 9, System.currentTimeMillis())).getUuid());
        // This binary is named after the node's uuid, so the node holds it.
        String namedByNode = binary(node, Duration.ofDays(2));
        // This binary is held only through the segment's slot uuid, not by any node name.
        String inSegment = binary(UUID.randomUUID().toString(), Duration.ofDays(2));
        transactionTemplate.executeWithoutResult(_ -> {
            Segment segment = new Segment(node, 0, 9, 9);
            segment.setStorageSlotUuid(inSegment);
            entityManager.persist(segment);
        });
        // Nothing names orphan; recent is just as unheld but keeps its current modified time, so
        // of the unheld binaries only orphan is old.
        String orphan = binary(UUID.randomUUID().toString(), Duration.ofDays(2));
        String recent = binary(UUID.randomUUID().toString(), Duration.ZERO);
        // The current value of the switch is written back in finally, so the setting is left
        // unchanged even if an assertion fails.
        Serializable before = configManager.findValue(DELIVERY_CLEANUP_SWITCH);
        try {
            configManager.saveValue(DELIVERY_CLEANUP_SWITCH, false);
            // With the switch off, nothing is removed, not even the two-day-old orphan.
            storageOrphanedFilesCleanupCronBean.executeInternal(null);
            assertThat(storedBinaries()).contains(orphan, namedByNode, inSegment, recent);

            configManager.saveValue(DELIVERY_CLEANUP_SWITCH, true);
            storageOrphanedFilesCleanupCronBean.executeInternal(null);
        } finally {
            configManager.saveValue(DELIVERY_CLEANUP_SWITCH, before);
        }

        // With the switch on, only the old binary that nothing holds is removed.
        assertThat(storedBinaries()).contains(namedByNode, inSegment, recent).doesNotContain(orphan);
    }

    @Test
    void idleAccountsAreRemindedThenDisabledOrDeletedByTheirGroups() {
        UserGroup reminding = cleanupGroup("remind", AccountCleanupAction.DISABLE, true);
        UserGroup disabling = cleanupGroup("disable", AccountCleanupAction.DISABLE, false);
        UserGroup deleting = cleanupGroup("delete", AccountCleanupAction.DELETE, false);
        // The group acts after 10 days and reminds 5 days before, which is day 5. So 7 days old
        // falls in the reminder window, 11 days old is past the action, and 2 days old is too new
        // for either.
        User soonIdle = idleUser("soon", 7, reminding);
        User idle = idleUser("idle", 11, disabling);
        User gone = idleUser("gone", 11, deleting);
        User active = idleUser("active", 2, deleting);

        // each run handles one chunk of the queued candidates
        for (int runs = 0; runs < 10; runs++) {
            // At most ten runs, stopping once the holder has no users queued; the cap keeps a job
            // that never empties its queue from looping forever.
            groupBasedAccountCleanupCronBean.doExecute();
            if (accountCleanupProgressHolder.getAffectedUserAndGroupMap().isEmpty()) {
                break;
            }
        }

        // The reminded user stays enabled and has exactly one mail, while the too-new member of
        // the deleting group gets neither a mail nor any action.
        assertThat(userRepository.findByUuid(soonIdle.getUuid()).isEnabled()).isTrue();
        assertThat(mailsTo(soonIdle.getAddress())).isEqualTo(1);
        assertThat(userRepository.findByUuid(idle.getUuid()).isEnabled()).isFalse();
        assertThat(userRepository.findByUuid(gone.getUuid())).isNull();
        assertThat(userRepository.findByUuid(active.getUuid()).isEnabled()).isTrue();
        assertThat(mailsTo(active.getAddress())).isZero();
    }

    /**
     * Builds a mail with the given retry count and creation time; only its uuid is returned, for
     * the remaining query.
     */
    private String mail(int retries, long createdAt) {
        return transactionTemplate.execute(_ -> {
            EmailNotification mail = new EmailNotification("server@example.org", "someone-" + run + "@example.org", "Subject", "Text");
            mail.setRetries(retries);
            mail.setCreatedTimestamp(createdAt);
            return persist(mail).getUuid();
        });
    }

    /**
     * An upload ticket in the given state, committed at the given time (none: created two days ago).
     */
    private String uploadTicket(int state, Instant committedAt) {
        return transactionTemplate.execute(_ -> {
            UploadTicket ticket = new UploadTicket(0, null);
            ticket.setState(state);
            // A null commitment time leaves the commit date null, as for a ticket still being
            // transferred.
            ticket.setCommitDate(committedAt == null ? null : Date.from(committedAt));
            // The same creation time for every ticket means age alone does not separate the kept
            // tickets from the deleted ones; the state and commit date do.
            ticket.setCreatedDate(System.currentTimeMillis() - 2 * DAY);
            return persist(ticket).getUuid();
        });
    }

    /**
     * A committed storage binary, last written the given time ago.
     */
    private String binary(String slot, Duration age) throws Exception {
        byte[] content = "left over".getBytes();
        storageManager.write(slot, content.length, new ByteArrayInputStream(content));
        storageManager.commit(slot);
        // Rebuilds the file path from the home folder and the storage home setting.
        // Files.setLastModifiedTime throws if the slot's .bin file is not at that path.
        Path folder = HomeFolderUtil.getInstance().getHomeFolder().resolve(configManager.findValueString("dravanix.storage.home"));
        Files.setLastModifiedTime(folder.resolve(slot + ".bin"), FileTime.from(Instant.now().minus(age)));
        return slot;
    }

    private Set<String> storedBinaries() {
        return storageManager.findAllStorageSlotUuids(Instant.now().plusSeconds(60));
    }

    /**
     * A group whose members are cleaned up 10 days after their creation, if asked reminded 5 days
     * before.
     */
    private UserGroup cleanupGroup(String name, AccountCleanupAction action, boolean remind) {
        return transactionTemplate.execute(_ -> {
            UserGroup group = new UserGroup("cron-cleanup-" + name + "-" + run);
            group.addProperty("dravanix.account.cleanup.group.enabled", true);
            group.addProperty("dravanix.account.cleanup.type", action);
            group.addProperty("dravanix.account.cleanup.check.field.name", "createdDate");
            // Both periods are in milliseconds: 10 days until the action, and the reminder 5 days
            // before it.
            group.addProperty("dravanix.account.cleanup.action.after", 10 * DAY);
            group.addProperty("dravanix.account.cleanup.reminder.enabled", remind);
            group.addProperty("dravanix.account.cleanup.remind.before.action", 5 * DAY);
            return persist(group);
        });
    }

    private User idleUser(String name, int daysAgo, UserGroup group) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            user.setCreatedDate(System.currentTimeMillis() - daysAgo * DAY);
            // The group is loaded again by id inside this transaction, because the instance passed
            // in came from an earlier, finished transaction.
            user.addGroup(entityManager.find(UserGroup.class, group.getId()));
            return persist(user);
        });
    }

    private long mailsTo(String address) {
        // Counts mails by recipient address straight from the table.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM EMAILNOTIFICATION WHERE TOADDRESS = :address",
                Map.of("address", address), Long.class);
    }

    private List<String> remaining(String table, String... uuids) {
        // The named-parameter template expands the uuid list into the IN clause.
        return jdbcTemplate.queryForList("SELECT UUID FROM " + table + " WHERE UUID IN (:uuids)",
                Map.of("uuids", List.of(uuids)), String.class);
    }

    /**
     * Returns the same instance, now managed, so callers can read its generated uuid or id. This
     * needs an active transaction, which every caller here opens.
     */
    private <T> T persist(T entity) {
        entityManager.persist(entity);
        return entity;
    }
}
