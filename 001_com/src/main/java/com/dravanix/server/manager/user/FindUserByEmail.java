/*
 * Read-only entry point to the user repository for lookups by e-mail address: the user, whether
 * one exists, their language, whether they take e-mails, and the users of several addresses. Like
 * FindUserByUuid, each method is one repository query.
 */
package com.dravanix.server.manager.user;

import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class FindUserByEmail {

    IUserRepository userRepository;

    /**
     * Null when no user has the address.
     */
    public User findUserByEmail(String email) {
        return (User) userRepository.findByAddress(email);
    }

    public boolean existsByEmail(String email) {
        return userRepository.existsByAddress(email);
    }

    /**
     * Empty when no user has the address.
     */
    public Optional<String> findLanguageByEmail(String email) {
        return userRepository.findLanguageByAddress(email);
    }

    /**
     * False only for a user who has turned e-mails off; an address without a user takes e-mails.
     */
    public boolean sendsEmails(String email) {
        return userRepository.findSendEmailsByAddress(email).orElse(true);
    }

    /**
     * Addresses without a user leave no entry, and the order is the repository's.
     */
    public List<User> findUsersByEmails(List<String> emails) {
        return userRepository.findAllByAddressIn(emails).stream()
                .map(User.class::cast)
                .toList();
    }
}
