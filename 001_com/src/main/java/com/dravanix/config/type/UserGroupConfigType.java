/*
 * Config type "userGroup": a selection of user groups, held as their UUIDs. Every UUID must name
 * an existing group. The list is chosen in the settings form, so it is shown as it is.
 */
package com.dravanix.config.type;

import com.dravanix.server.persistence.user.IUserGroupRepository;

import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;

public class UserGroupConfigType extends StringArrayConfigType {

    @Setter(onMethod_ = @Autowired)
    private IUserGroupRepository userGroupRepository;

    public UserGroupConfigType() {
        super("userGroup", uuid -> true, false);
    }

    @Override
    protected boolean isValidItem(String uuid) {
        return userGroupRepository.findByUuid(uuid) != null;
    }
}
