/*
 * A role: the authority that a group grants its members, such as ROLE_ADMIN. Roles are created
 * with the server; some need a licence or a licence for secure rooms.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.IRole;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.springframework.security.core.GrantedAuthority;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class Role extends BaseEntity implements IRole, GrantedAuthority {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, unique = true)
    private String authority;

    private boolean licensed;

    private boolean secuRoomLicensed;

    public Role(String authority) {
        this.authority = authority;
    }

    /**
     * The authority, e.g. ROLE_ADMIN.
     */
    @Override
    public String getName() {
        return authority;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return Role.class;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj, (BaseEntity.EqualTester<Role>) (role, other) -> Objects.equals(role.authority, other.authority));
    }

    @Override
    public int hashCode() {
        return doHashCode(authority);
    }

    @Override
    public String toString() {
        return authority;
    }
}
