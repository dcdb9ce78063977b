/*
 * Spring Data JPA repository for user groups: cached lookups by name or uuid, and the groups
 * created with the server in rank order. Names are compared as the database collation does, so
 * the lookup by name ignores case.
 */
package com.dravanix.server.persistence.user;

import com.dravanix.server.model.UserGroup;

import jakarta.persistence.QueryHint;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.QueryHints;

public interface IUserGroupRepository extends JpaRepository<UserGroup, Long> {

    /**
     * The group of this name, or null.
     */
    @QueryHints(value = @QueryHint(name = "org.hibernate.cacheable", value = "true"))
    UserGroup findByName(String name);

    /**
     * The group of this uuid, or null.
     */
    @QueryHints(value = @QueryHint(name = "org.hibernate.cacheable", value = "true"))
    UserGroup findByUuid(String uuid);

    List<UserGroup> findBySystemGroupTrueOrderByRankAsc();

}
