/*
 * Turns a recipient of a SecuForm as a REST request names it into the recipient entity the
 * SecuForm manager stores. The user is looked up by uuid, else username, else email; the group by
 * uuid, else name. A user or group that is named but not found stays null (the request validators
 * refuse such recipients before they get here). Nothing is saved here.
 */
package com.dravanix.server.manager.secuform;

import com.dravanix.dto.UserGroupDTO;
import com.dravanix.dto.rest.SecuFormRecipientREST;
import com.dravanix.dto.rest.UserREST;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.SecuFormRecipient;
import com.dravanix.server.persistence.secuform.ISecuFormRecipientRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ResolveSecuFormRecipientService {

    private final ISecuFormRecipientRepository secuFormRecipientRepository;
    private final IUserRepository userRepository;
    private final IUserGroupRepository userGroupRepository;

    /**
     * The stored recipient of the request's uuid, given the requested user and group, so the
     * manager updates it; a new recipient (as resolveFresh makes it) when the request has no uuid
     * or one that no recipient has.
     */
    public SecuFormRecipient resolve(SecuFormRecipientREST rest) {
        if (StringUtils.isNotEmpty(rest.getUuid())
                && secuFormRecipientRepository.findByUuid(rest.getUuid()) instanceof SecuFormRecipient stored) {
            stored.setUser(findUser(rest.getUser()));
            stored.setGroup(findGroup(rest.getGroup()));
            return stored;
        }
        return resolveFresh(rest);
    }

    /**
     * Always a new, unsaved recipient for the requested user or group; the request's uuid is
     * ignored.
     */
    public SecuFormRecipient resolveFresh(SecuFormRecipientREST rest) {
        SecuFormRecipient recipient = new SecuFormRecipient();
        recipient.setUser(findUser(rest.getUser()));
        recipient.setGroup(findGroup(rest.getGroup()));
        return recipient;
    }

    private IUser findUser(UserREST user) {
        if (user == null) {
            return null;
        }
        if (StringUtils.isNotEmpty(user.getUuid())) {
            return userRepository.findByUuid(user.getUuid());
        }
        if (StringUtils.isNotEmpty(user.getUsername())) {
            return userRepository.findByUsername(user.getUsername());
        }
        if (StringUtils.isNotEmpty(user.getEmail())) {
            return userRepository.findByAddress(user.getEmail());
        }
        return null;
    }

    private IUserGroup findGroup(UserGroupDTO group) {
        if (group == null) {
            return null;
        }
        if (StringUtils.isNotEmpty(group.getUuid())) {
            return userGroupRepository.findByUuid(group.getUuid());
        }
        if (StringUtils.isNotEmpty(group.getName())) {
            return userGroupRepository.findByName(group.getName());
        }
        return null;
    }
}
