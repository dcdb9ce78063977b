/*
 * Config type "usersWithSecuPassEmailList": e-mail addresses of users who have a SecuPass, that is
 * end-to-end encryption switched on. Every address must belong to such a user. The list is typed
 * into one text field, so the form shows it comma-separated.
 */
package com.dravanix.config.type;

import com.dravanix.server.persistence.user.IUserRepository;

import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.stereotype.Component;

@Component
public class UsersWithSecuPassEmailListConfigType extends StringArrayConfigType {

    private final IUserRepository userRepository;

    public UsersWithSecuPassEmailListConfigType(IUserRepository userRepository) {
        super("usersWithSecuPassEmailList", address -> true, true);
        this.userRepository = userRepository;
    }

    @Override
    protected boolean isValidItem(String address) {
        return EmailValidator.getInstance().isValid(address)
                && userRepository.findE2eEnabledByAddress(address).orElse(false);
    }
}
