/*
 * Looks up a stored role by its name (the authority, e.g. "ROLE_ADMIN" or a module's
 * "config.group.reporting"). Unknown names give null, so callers can filter them out.
 */
package com.dravanix.server.manager.security;

import com.dravanix.server.model.Role;
import com.dravanix.server.persistence.user.IRoleRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindRoleByName {

    private final IRoleRepository roleRepository;

    public Role findRoleByName(String name) {
        return (Role) roleRepository.findByAuthority(name);
    }
}
