/*
 * The Dozer converter registered under the id customE2eRecipientConverter: it turns a recipient
 * into whether it can receive end-to-end encrypted content. A user can when end-to-end encryption
 * is enabled on the account; a group can when none of its members has it disabled; a SecuForm
 * recipient answers for the user or group it stands for.
 */
package com.dravanix.server.dto.dozer;

import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.persistence.user.IUserRepository;
import com.github.dozermapper.core.CustomConverter;
import com.github.dozermapper.core.MappingException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Registered under its own bean name; RestConfiguration exposes it to the mapper as
 * customE2eRecipientConverter.
 */
@Component("e2eRecipientConverter")
@RequiredArgsConstructor
public class CustomE2eRecipientConverter implements CustomConverter {

    private final IUserRepository userRepository;

    /**
     * A recipient mapped to a Boolean or boolean field gives its end-to-end capability, a null
     * recipient false. The capability cannot be turned back into a recipient, so mapping the
     * other way keeps the destination's value.
     */
    @Override
    public Object convert(Object existingDestinationFieldValue, Object sourceFieldValue,
                          Class<?> destinationClass, Class<?> sourceClass) {
        if (destinationClass != Boolean.class && destinationClass != boolean.class) {
            return existingDestinationFieldValue;
        }
        return switch (sourceFieldValue) {
            case null -> Boolean.FALSE;
            case ISecuFormRecipient recipient -> isE2eEnabled(recipient);
            case IUser user -> user.isE2eEnabled();
            case IUserGroup group -> isE2eCompatible(group);
            default -> throw new MappingException("Cannot tell whether a " + sourceFieldValue.getClass().getName()
                    + " receives end-to-end encrypted content");
        };
    }

    private boolean isE2eEnabled(ISecuFormRecipient recipient) {
        if (recipient.getUser() != null) {
            return recipient.getUser().isE2eEnabled();
        }
        return recipient.getGroup() != null && isE2eCompatible(recipient.getGroup());
    }

    private boolean isE2eCompatible(IUserGroup group) {
        return !userRepository.existsByGroupsNameEqualsAndE2eEnabledFalse(group.getName());
    }
}
