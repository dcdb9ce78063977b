/*
 * Covers a submit box owner creating a submit ticket, and the account cleanup that a group's
 * properties drive. Each test creates its own users and groups with names ending in the run
 * suffix, each saved in its own transaction, so later steps read committed rows. mailsTo counts
 * the stored mail notifications to an address, and that count is how reminders and notices are
 * checked. After each test the login and request context are cleared, so nothing carries over on
 * the thread.
 */
package com.dravanix.server.manager.cleanup;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.type.AccountCleanupAction;
import com.dravanix.model.IRole;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.manager.submit.ISubmitManager;
import com.dravanix.server.model.SubmitBox;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A submit box owner's submit ticket with the mail to its submitter, and the account cleanup of a
 * group that reminds idle users before it disables or deletes them.
 */
class SubmitTicketAndAccountCleanupTest extends IntegrationTest {

    /**
     * One day in milliseconds, 86,400,000; the group properties and the creation and reminder
     * dates are all in milliseconds.
     */
    private static final long DAY = Duration.ofDays(1).toMillis();

    @Autowired
    private ISubmitManager submitManager;
    @Autowired
    private IAccountCleanupManager accountCleanupManager;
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
     * Eight characters of a random UUID keep names and addresses unique across tests and runs.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        // LoggedIn.as and the request attributes are held per thread, so both are reset after each
        // test.
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void aSubmitTicketForTheBoxIsCreatedAndItsSubmitterMailed() {
        User owner = logInAsEmployee();
        // The box is persisted with an owner loaded in the same transaction.
        SubmitBox box = transactionTemplate.execute(_ -> {
            SubmitBox created = new SubmitBox(entityManager.find(User.class, owner.getId()), "box_" + run);
            entityManager.persist(created);
            return created;
        });
        String submitter = "submitter-" + run + "@example.org";

        // the ticket is made while the owner's request is served
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        ISubmitTicket ticket = submitManager.createSubmitTicket(box, submitter, "en", "Your documents", "Please upload.", true, true);

        // The ticket records the submitter's address as its sender.
        assertThat(ticket.getSender().getAddress()).isEqualTo(submitter);
        // Exactly one mail goes to the submitter.
        assertThat(mailsTo(submitter)).isEqualTo(1);
    }

    @Test
    void theCleanupRemindsAnIdleUserAndDisablesOrDeletesOnePastThePeriod() {
        // Each of the three groups applies the rule of cleanupGroup: action 10 days after creation
        // and, when enabled, a reminder from 5 days before that, that is from day 5.
        UserGroup reminding = cleanupGroup("remind", AccountCleanupAction.DISABLE, true);
        UserGroup disabling = cleanupGroup("disable", AccountCleanupAction.DISABLE, false);
        UserGroup deleting = cleanupGroup("delete", AccountCleanupAction.DELETE, false);
        // Created 7 days ago: past day 5 but before day 10, so this user is only reminded, which
        // the check below shows as still enabled with one mail.
        User soonIdle = idleUser("soon", 7, reminding);
        // Created 11 days ago in a group without reminders, so this user is disabled at once.
        User idle = idleUser("idle", 11, disabling);
        // Also 11 days old, but the group's action is DELETE, so no user is found afterwards.
        User gone = idleUser("gone", 11, deleting);
        User reminded = idleUser("reminded", 11, reminding);
        // A reminder 6 days old is past the 5 days the rule waits after a reminder, so this user's
        // action may run now.
        transactionTemplate.executeWithoutResult(_ -> entityManager.find(User.class, reminded.getId())
                .setLastCleanupReminderSent(System.currentTimeMillis() - 6 * DAY));

        // Each user is handled with the group whose rule applies to that user.
        accountCleanupManager.handleCleanupForUserAndGroup(soonIdle.getUuid(), reminding);
        accountCleanupManager.handleCleanupForUserAndGroup(idle.getUuid(), disabling);
        accountCleanupManager.handleCleanupForUserAndGroup(gone.getUuid(), deleting);
        accountCleanupManager.handleCleanupForUserAndGroup(reminded.getUuid(), reminding);

        assertThat(userRepository.findByUuid(soonIdle.getUuid()).isEnabled()).isTrue();
        assertThat(mailsTo(soonIdle.getAddress())).isEqualTo(1);
        assertThat(userRepository.findByUuid(idle.getUuid()).isEnabled()).isFalse();
        // A deleted user is no longer found by UUID.
        assertThat(userRepository.findByUuid(gone.getUuid())).isNull();
        // the reminded user, disabled once the reminder is 5 days old, is told of it
        assertThat(userRepository.findByUuid(reminded.getUuid()).isEnabled()).isFalse();
        assertThat(mailsTo(reminded.getAddress())).isEqualTo(1);
    }

    /**
     * A group whose members are cleaned up 10 days after their creation, if asked reminded 5 days
     * before (a reminded user is cleaned up only once the reminder is 5 days old, and then told).
     */
    private UserGroup cleanupGroup(String name, AccountCleanupAction action, boolean remind) {
        // The property keys set the rule: the action type, the user field that dates the account
        // (createdDate), the delay before the action, and the reminder switch with its lead time.
        return transactionTemplate.execute(_ -> {
            UserGroup group = new UserGroup("cleanup-" + name + "-" + run);
            group.addProperty("dravanix.account.cleanup.group.enabled", true);
            group.addProperty("dravanix.account.cleanup.type", action);
            group.addProperty("dravanix.account.cleanup.check.field.name", "createdDate");
            group.addProperty("dravanix.account.cleanup.action.after", 10 * DAY);
            group.addProperty("dravanix.account.cleanup.reminder.enabled", remind);
            group.addProperty("dravanix.account.cleanup.remind.before.action", 5 * DAY);
            entityManager.persist(group);
            return group;
        });
    }

    /**
     * Creates a member of the group whose creation date lies daysAgo days back.
     */
    private User idleUser(String name, int daysAgo, UserGroup group) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            // DAY is a long, so the product is computed in long; 11 days gives 950,400,000 ms.
            user.setCreatedDate(System.currentTimeMillis() - daysAgo * DAY);
            // The group is loaded again in this transaction, so the user is linked to a managed
            // instance and not to the one returned by cleanupGroup.
            user.addGroup(entityManager.find(UserGroup.class, group.getId()));
            entityManager.persist(user);
            return user;
        });
    }

    private User logInAsEmployee() {
        User user = transactionTemplate.execute(_ -> {
            User created = new User("owner-" + run, "owner-" + run + "@example.org");
            created.setPasswordHash("hash of owner");
            created.setLanguage("en");
            // Membership in GROUP_EMPLOYEE gives this user the roles that the login below is made
            // with.
            created.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            return userRepository.save(created);
        });
        // The role names are read from the user freshly loaded inside a transaction, so the role
        // collection is read while that transaction is open.
        LoggedIn.as(user, transactionTemplate.execute(_ -> entityManager.find(User.class, user.getId()).getRoles().stream()
                .map(IRole::getName).toList()));
        return user;
    }

    private long mailsTo(String address) {
        // Loads every stored notification and filters in memory; the count covers all mails to the
        // address, so the unique addresses keep earlier tests from adding to it.
        return transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(address)).count());
    }
}
