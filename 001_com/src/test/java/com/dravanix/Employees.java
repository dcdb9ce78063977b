/*
 * Builds and saves a test employee in one transaction, so the group lookup and the save share it.
 */
package com.dravanix;

import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.UUID;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores a local, activated employee with its own password, who has logged in before, as the login
 * tests need one.
 */
public final class Employees {

    private Employees() {
    }

    public static User stored(String prefix, String password, TransactionTemplate transactionTemplate,
                              IUserRepository userRepository, IUserGroupRepository userGroupRepository,
                              PasswordEncoder passwordEncoder) {
        // The prefix plus the first eight characters of a random UUID, for example prefix login
        // gives login-3f2a9c1d, so repeated calls get different usernames and addresses.
        String name = prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
        return transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash(passwordEncoder.encode(password));
            user.setLanguage("en");
            user.setState(40);
            user.setEnabled(true);
            // The current login time is set one minute (60000 ms) before now.
            user.setCurrentLoginDetails(System.currentTimeMillis() - 60_000L);
            user.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            // Returns the entity the repository hands back from save, not the object built above.
            return userRepository.save(user);
        });
    }
}
