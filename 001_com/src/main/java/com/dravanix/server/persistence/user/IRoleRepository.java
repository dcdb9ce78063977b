/*
 * Spring Data JPA repository for roles: cached lookups by uuid or authority, a batch check of
 * which authority names exist, and a membership test that goes through the user's groups.
 */
package com.dravanix.server.persistence.user;

import com.dravanix.model.IRole;
import com.dravanix.server.model.Role;

import jakarta.persistence.QueryHint;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;

public interface IRoleRepository extends JpaRepository<Role, Long> {

    @QueryHints(value = @QueryHint(name = "org.hibernate.cacheable", value = "true"))
    IRole findByUuid(String uuid);

    @QueryHints(value = @QueryHint(name = "org.hibernate.cacheable", value = "true"))
    IRole findByAuthority(String authority);

    /**
     * Returns only the given names that match a Role; for example {A, B} with only A stored yields
     * {A}.
     */
    @Query("select role.authority from Role role where role.authority in :authorities")
    Set<String> findExistingAuthorities(Set<String> authorities);

    /**
     * Walks user, groups and roles; true when any group of the user carries a role with this
     * authority.
     */
    @Query("""
            select exists (select 1 from User u
            join u.groups g
            join g.roles r
            where u.uuid = :userUuid and r.authority = :authority)
            """)
    boolean existsByUserUuidAndAuthority(String userUuid, String authority);

}
