/*
 * The transfer object of a user group: a plain bean that the Dozer assembler fills from the
 * UserGroup entity and maps back, that the group form binds, and that the views read. It answers
 * IUserGroup from its own fields the way the entity does.
 */
package com.dravanix.dto;

import com.dravanix.model.IEntity;
import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.UserGroup;
import com.dravanix.user.UserHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserGroupDTO implements IUserGroup, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String uuid;

    private String name;

    private String description;

    private int rank;

    private int userGroupType;

    private boolean systemGroup;

    private boolean fixedGroup;

    private boolean systemManagedGroup;

    private Set<IRole> roles = new HashSet<>();

    /**
     * Configuration values set for the group, keyed by property name.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final Map<String, Serializable> properties = new HashMap<>();

    @Override
    public void addRole(final Role role) {
        roles.add(role);
    }

    @Override
    public boolean isMemberOfRole(final String roleName) {
        return UserHelper.isMemberOfRole(roleName, roles);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return UserGroup.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getProperty(final String key) {
        return (T) properties.get(key);
    }

    public void addProperty(final String key, final Serializable value) {
        properties.put(key, value);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Like the entity, a group is identified by its unique name, so the entity of the same
        // name is equal too (and hashes alike).
        if (!(obj instanceof IUserGroup other)) {
            return false;
        }
        return name != null && name.equals(other.getName());
    }

    @Override
    public int hashCode() {
        return name == null ? System.identityHashCode(this) : Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
