/*
 * Finds the user account of a delivery recipient by address or, when there is none, creates one
 * for the address: an automatically generated account in the groups configured for delivery
 * recipients. An address that is not a valid email address names no recipient.
 */
package com.dravanix.server.manager.security;

import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.ValidationUtil;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * IUserManager is deprecated, but createUserForDelivery is the one place that registers delivery
 * recipients (their groups, creation source and forced directory accounts).
 */
@SuppressWarnings("removal")
@Log4j2
@Component
@RequiredArgsConstructor
public class ResolveOrRegisterUserForDelivery {

    private final FindUserByEmail findUserByEmail;
    private final IUserManager userManager;

    /**
     * Addresses are compared trimmed and lowercased, as they are stored.
     *
     * @throws RecipientNotFoundException when the address is not a valid email address
     */
    @Transactional
    public IUser resolveOrRegisterUserForDelivery(String email, IDeliveryShare share) throws RecipientNotFoundException {
        String address = StringUtils.lowerCase(StringUtils.trim(email));
        if (!ValidationUtil.isEmailValid(address)) {
            throw new RecipientNotFoundException(email);
        }

        IUser user = findUserByEmail.findUserByEmail(address);
        if (user != null) {
            return user;
        }

        user = userManager.createUserForDelivery(address);
        log.info("Registered user [{}] for [{}] as recipient of delivery share [{}]", user.getUuid(),
                LogMaskingUtil.anonymizeEmail(address), share.getUuid());
        return user;
    }
}
