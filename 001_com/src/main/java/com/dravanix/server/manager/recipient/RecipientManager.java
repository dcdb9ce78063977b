/*
 * Resolves a delivery recipient through ResolveUser (address, else external id) and, when that
 * finds nobody, registers the address as an automatically generated account in the groups
 * configured for delivery recipients, as invitations to a delivery share do. An address that is
 * not a valid email address stays unresolved.
 */
package com.dravanix.server.manager.recipient;

import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.model.IRecipient;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.ResolveUser;
import com.dravanix.server.manager.user.IUserManager;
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
@Component("recipientManager")
@RequiredArgsConstructor
public class RecipientManager implements IRecipientManager {

    private final ResolveUser resolveUser;
    private final IUserManager userManager;

    @Override
    @Transactional
    public IRecipient createOrGetRecipient(String address) throws RecipientNotFoundException {
        try {
            return resolveUser.resolveUserFromDatabase(address);
        } catch (RecipientNotFoundException e) {
            // Addresses are stored trimmed and lowercased.
            final String email = StringUtils.lowerCase(StringUtils.trim(address));
            if (!ValidationUtil.isEmailValid(email)) {
                throw e;
            }
            final IUser user = userManager.createUserForDelivery(email);
            log.info("Registered user [{}] for [{}] as delivery recipient", user.getUuid(), LogMaskingUtil.anonymizeEmail(email));
            return user;
        }
    }
}
