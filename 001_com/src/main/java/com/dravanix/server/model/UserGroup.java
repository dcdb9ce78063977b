/*
 * A group of users. It grants its roles to its members and carries the configuration values set
 * for it as properties. Where a user's groups disagree, the group with the lower rank wins.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;
import com.dravanix.user.UserHelper;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class UserGroup extends BasePropertyAwareEntity implements IUserGroup {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, unique = true)
    private String name;

    private String description;

    private int rank;

    private int userGroupType;

    private boolean systemGroup;

    private boolean fixedGroup;

    private boolean systemManagedGroup;

    @ManyToMany(targetEntity = Role.class, fetch = FetchType.EAGER)
    @JoinTable
    @BatchSize(size = 25)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Set<IRole> roles = new HashSet<>();

    public UserGroup(String name) {
        this.name = name;
    }

    @Override
    public void addRole(Role role) {
        roles.add(role);
    }

    @Override
    public boolean isMemberOfRole(String roleName) {
        return UserHelper.isMemberOfRole(roleName, roles);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return UserGroup.class;
    }

    @Override
    public boolean equals(Object obj) {
        // A transfer object of a group (UserGroupDTO) stands for the group of its name, so the
        // groups a user was loaded with compare equal to the ones a page offers.
        if (obj instanceof IUserGroup other && !(obj instanceof UserGroup)) {
            return name != null && name.equals(other.getName());
        }
        return doEquals(this, obj, (BaseEntity.EqualTester<UserGroup>) (group, other) -> Objects.equals(group.name, other.name));
    }

    @Override
    public int hashCode() {
        return doHashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
