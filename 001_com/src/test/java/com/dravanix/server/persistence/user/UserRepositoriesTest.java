/*
 * Integration tests that store users through the JPA entity manager and the repositories in one
 * transaction, then read them back in another and check lookups by uuid, username, address, role
 * and group. The helpers group and user build entities whose names carry the per-instance run
 * suffix. group persists at once, so it must run inside a transaction, while user leaves saving to
 * the caller. Session revisions are checked against the USER table through plain JDBC. The cleanup
 * query gets a mix of users that differ in one attribute each, and only two of them are expected
 * back.
 */
package com.dravanix.server.persistence.user;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.SubmitBox;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The user model through the repositories the program uses, on MariaDB.
 */
class UserRepositoriesTest extends IntegrationTest {

    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IRoleRepository roleRepository;
    @Autowired
    private IUserCleanupRepository userCleanupRepository;
    @Autowired
    private FindUserByUuid findUserByUuid;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private jakarta.persistence.EntityManager entityManager;

    /**
     * Eight hex characters of a random UUID, appended to the names built here, so rows left in the
     * shared database by earlier tests or runs do not clash on usernames or addresses; JUnit
     * builds a new instance per test method by default, so each test gets its own suffix.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Persists the group right away with its roles, so it needs an open transaction and the roles
     * must already be managed; callers pass the group into user() before that user is saved.
     */
    private UserGroup group(String name, Role... roles) {
        UserGroup group = new UserGroup(name + "-" + run);
        for (Role role : roles) {
            group.addRole(role);
        }
        entityManager.persist(group);
        return group;
    }

    private User user(String name, UserGroup... groups) {
        User user = new User(name + "-" + run, name + "-" + run + "@example.org");
        user.setPasswordHash("hash of " + name);
        for (UserGroup group : groups) {
            user.addGroup(group);
        }
        return user;
    }

    @Test
    void aUserWithGroupsRolesAndSubmitBoxIsFoundAgain() {
        // Everything is built and saved in one transaction and only the uuid leaves it, so the
        // checks below run in a fresh transaction against what was stored.
        String uuid = transactionTemplate.execute(_ -> {
            Role role = new Role("ROLE_TEST_" + run);
            // The role is persisted before the group that refers to it.
            entityManager.persist(role);
            User user = user("Alice", group("senders", role));
            user.setDefaultSubmitBox(new SubmitBox(user, "alice box " + run));
            return userRepository.save(user).getUuid();
        });

        transactionTemplate.executeWithoutResult(_ -> {
            IUser byUuid = findUserByUuid.findUserByUuid(uuid);
            assertThat(byUuid.getGroups()).extracting("name").containsExactly("senders-" + run);
            assertThat(byUuid.getRoles()).extracting(IRole::getName).containsExactly("ROLE_TEST_" + run);
            assertThat(byUuid.isMemberOfRole("ROLE_TEST_" + run)).isTrue();
            assertThat(byUuid.getDefaultSubmitBox().getName()).isEqualTo("alicebox" + run);
            // The user was created as Alice-run, yet these lookups use alice-run, so they pass
            // only if username and address are stored or matched in lower case.
            assertThat(userRepository.findByUsername("alice-" + run).getUuid()).isEqualTo(uuid);
            assertThat(userRepository.findByAddress("alice-" + run + "@example.org").getUuid()).isEqualTo(uuid);
            // findByUsernameOrAddress is given the address here, so the address side of that
            // lookup is the one exercised.
            assertThat(userRepository.findByUsernameOrAddress("alice-" + run + "@example.org").getUuid()).isEqualTo(uuid);
            assertThat(findUserByUuid.hasAnyRoleByUuid(uuid, Set.of("ROLE_TEST_" + run))).isTrue();
            assertThat(roleRepository.existsByUserUuidAndAuthority(uuid, "ROLE_TEST_" + run)).isTrue();
        });
    }

    @Test
    void revokedSessionsAreRecordedAndReadBack() {
        // The first revision comes from the saved entity and is compared with the stored column,
        // so both must agree right after the insert.
        User saved = transactionTemplate.execute(_ -> userRepository.save(user("Bob")));
        String first = saved.getSessionRevision();
        assertThat(storedRevision(saved)).isEqualTo(first);

        // Loads the user again in its own transaction and changes only the password hash; the test
        // expects that change alone to produce a new session revision.
        String second = transactionTemplate.execute(_ -> {
            User user = (User) userRepository.findByUuid(saved.getUuid());
            user.setPasswordHash("new hash");
            userRepository.save(user);
            return user.getSessionRevision();
        });

        assertThat(second).isNotEqualTo(first);
        assertThat(storedRevision(saved)).isEqualTo(second);
        // Reading through findUserByUuid as well shows the new revision reaches that lookup, not
        // just the column.
        assertThat(((User) findUserByUuid.findUserByUuid(saved.getUuid())).getSessionRevision()).isEqualTo(second);
    }

    /**
     * Reads the column with plain JDBC, bypassing JPA; queryForObject throws when no row has the
     * uuid.
     */
    private String storedRevision(User user) {
        return jdbcTemplate.queryForObject("SELECT SESSIONREVISION FROM USER WHERE UUID = ?", String.class, user.getUuid());
    }

    @Test
    void cleanupCandidatesAreTheIdleUsersOfTheGroupOnly() {
        long now = System.currentTimeMillis();
        // 400 days before now: 400 × 24 × 3600 × 1000 = 34,560,000,000 ms; the L keeps the product
        // in long, since it exceeds the int range.
        long longAgo = now - 400L * 24 * 3600 * 1000;
        // All five users were created long ago and belong to the cleanup group; idle logged in
        // long ago, never has no login, active logged in now, kept also belongs to the keep group,
        // and disabled is switched off.
        String[] uuids = transactionTemplate.execute(_ -> {
            UserGroup group = group("cleanup");
            UserGroup higher = group("keep");
            User idle = user("idle", group);
            idle.setCreatedDate(longAgo);
            idle.setCurrentLoginDetails(longAgo);
            User neverLoggedIn = user("never", group);
            neverLoggedIn.setCreatedDate(longAgo);
            User active = user("active", group);
            active.setCreatedDate(longAgo);
            active.setCurrentLoginDetails(now);
            User kept = user("kept", group, higher);
            kept.setCreatedDate(longAgo);
            User disabled = user("disabled", group);
            disabled.setCreatedDate(longAgo);
            disabled.setEnabled(false);
            userRepository.saveAll(List.of(idle, neverLoggedIn, active, kept, disabled));
            // Indexes 0 and 1 are the two groups, 2 and 3 the two users expected back.
            return new String[]{group.getUuid(), higher.getUuid(), idle.getUuid(), neverLoggedIn.getUuid()};
        });

        // With the threshold one second before now, active differs from idle only in its login
        // time, disabled only in being switched off under the ENABLED scope, and kept only in
        // belonging to the listed keep group, so idle and never are the rows asserted below.
        List<CleanupCandidate> candidates = userCleanupRepository.findUsersCurrentLoginDateBeforeThreshold(uuids[0],
                now - 1000, CleanupCandidateScope.ENABLED, List.of(uuids[1]),
                IUserCleanupRepository.START_TIMESTAMP, IUserCleanupRepository.START_ID, Pageable.ofSize(10));

        assertThat(candidates).extracting(CleanupCandidate::uuid).containsExactlyInAnyOrder(uuids[2], uuids[3]);
    }
}
