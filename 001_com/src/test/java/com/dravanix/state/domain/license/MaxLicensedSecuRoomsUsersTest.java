/*
 * Commits a group with the ROLE_SECUROOMS_USER role and a user in it. It then calls a user-manager
 * operation and reads the licence handler's exceeded flag. The flag is expected to be set once the
 * operation returns, even though that operation itself fails.
 */
package com.dravanix.state.domain.license;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IRoleRepository;
import com.dravanix.state.domain.license.infrastructure.MaxLicensedSecuRoomsUsersExceededHandler;

import jakarta.persistence.EntityManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The count of licensed SecuRooms users against the licence, probed after the user manager's
 * relevant operations: the unlicensed program licenses none, so one SecuRooms user exceeds it.
 */
class MaxLicensedSecuRoomsUsersTest extends IntegrationTest {

    @Autowired
    private MaxLicensedSecuRoomsUsersExceededHandler handler;
    @Autowired
    private IUserManager userManager;
    @Autowired
    private IRoleRepository roleRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;

    @Test
    void aSecuRoomsUserExceedsTheUnlicensedLimitOnceARelevantOperationReturns() {
        // An eight-character random suffix keeps the user and group names unique on a database
        // shared across tests and runs.
        String name = "securooms-" + UUID.randomUUID().toString().substring(0, 8);
        // The transaction commits before activateUser runs, so the user manager sees both the
        // group and the user.
        User user = transactionTemplate.execute(_ -> {
            UserGroup group = new UserGroup(name);
            // The role is looked up by its authority and cast to Role. Giving it to the group is
            // what makes its member a SecuRooms user.
            group.addRole((Role) roleRepository.findByAuthority("ROLE_SECUROOMS_USER"));
            entityManager.persist(group);
            User created = new User(name, name + "@example.org");
            created.setPasswordHash("hash of " + name);
            created.addGroup(group);
            entityManager.persist(created);
            return created;
        });

        // The wrong key makes activation return false; the test needs only that the operation ran
        // and returned.
        assertThat(userManager.activateUser(user.getUuid(), "not the activation key")).isFalse();

        // True after the call, since a single SecuRooms user already exceeds a licence of none.
        assertThat(handler.isMaxLicensedSecuRoomsUsersExceeded()).isTrue();
    }
}
