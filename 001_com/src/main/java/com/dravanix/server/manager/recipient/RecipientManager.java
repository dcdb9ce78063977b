/*
 * Resolves a delivery recipient through ResolveUser (address, else external id) and, when that
 * finds nobody, registers the address as an automatically generated account in the groups
 * configured for delivery recipients, as invitations to a delivery share do. An address that is
 * not a valid email address stays unresolved. The address and group searches for the recipient
 * suggestions read the user and group repositories.
 */
package com.dravanix.server.manager.recipient;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.model.IRecipient;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.security.ResolveUser;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.ValidationUtil;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.PageRequest;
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
    private final IUserRepository userRepository;
    private final IUserGroupRepository userGroupRepository;
    private final IConfigManager configManager;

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

    @Override
    @Transactional(readOnly = true)
    public List<String> findRecipientAddressesBySearchPattern(String searchPattern, int limit) {
        if (!configManager.findValueBooleanPrimitive("dravanix.recipient.autocompletion.enabled")) {
            return List.of();
        }
        final String[] groupUuids = configManager.findValueStringArray("dravanix.recipient.autocompletion.groups");
        if (ArrayUtils.isEmpty(groupUuids)) {
            return List.of();
        }
        // Addresses are stored lowercased.
        return userRepository.findAllUserAddressesBySearchPatternAndUserGroup(
                StringUtils.lowerCase(StringUtils.trimToEmpty(searchPattern)), groupUuids, PageRequest.of(0, limit));
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getRecipientsContainingSubstring(String substring, int limit) {
        return userRepository.findAllUserAddressesBySearchPattern(
                StringUtils.lowerCase(StringUtils.trimToEmpty(substring)), PageRequest.of(0, limit));
    }

    @Override
    @Transactional(readOnly = true)
    public List<IUserGroup> getUserGroupsContainingSubstring(String substring, int limit) {
        final String part = StringUtils.trimToEmpty(substring);
        return userGroupRepository.findAll().stream()
                .filter(group -> !group.isSystemManagedGroup())
                .filter(group -> StringUtils.containsIgnoreCase(group.getName(), part))
                .sorted(Comparator.comparing(IUserGroup::getName, String.CASE_INSENSITIVE_ORDER))
                .limit(limit)
                .map(IUserGroup.class::cast)
                .toList();
    }
}
