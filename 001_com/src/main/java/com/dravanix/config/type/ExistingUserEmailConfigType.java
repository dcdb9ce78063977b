/*
 * Config type "existingUserEmail": the e-mail address of a user of this server. A value must be
 * a valid address that some user has; the empty text means no value.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.server.persistence.user.IUserRepository;

import java.io.Serializable;

import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.stereotype.Component;

@Component
public class ExistingUserEmailConfigType extends StringConfigType {

    private final IUserRepository userRepository;

    public ExistingUserEmailConfigType(IUserRepository userRepository) {
        super("existingUserEmail", address -> EmailValidator.getInstance().isValid(address));
        this.userRepository = userRepository;
    }

    @Override
    protected void check(Serializable value, IPropertyDefinition definition) {
        super.check(value, definition);
        String address = (String) value;
        if (!address.isEmpty() && userRepository.findUuidByAddress(address).isEmpty()) {
            throw invalid(definition);
        }
    }
}
