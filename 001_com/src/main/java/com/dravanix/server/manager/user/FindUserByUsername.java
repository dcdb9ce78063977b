/*
 * Read-only entry point to the user repository for lookups by username: the user, whether one
 * exists, and just their uuid. Like FindUserByUuid, each method is one repository query.
 */
package com.dravanix.server.manager.user;

import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class FindUserByUsername {

    IUserRepository userRepository;

    /**
     * Null when no user has the username.
     */
    public User findUserByUsername(String username) {
        return (User) userRepository.findByUsername(username);
    }

    public boolean existsByUsername(String username) {
        return userRepository.existsByUsername(username);
    }

    /**
     * Loads no user, only the uuid; empty when no user has the username.
     */
    public Optional<String> findUuidByUsername(String username) {
        return Optional.ofNullable(userRepository.findUuidByUsername(username));
    }
}
