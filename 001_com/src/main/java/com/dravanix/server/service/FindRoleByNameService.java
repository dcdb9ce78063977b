/*
 * Gives the web layer the stored role of a name (the authority, e.g. "ROLE_ADMIN" or a module's
 * "config.group.reporting"); null for a name no role has.
 */
package com.dravanix.server.service;

import com.dravanix.model.IRole;
import com.dravanix.server.persistence.user.IRoleRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindRoleByNameService {

    private final IRoleRepository roleRepository;

    public IRole findRoleByName(String name) {
        return roleRepository.findByAuthority(name);
    }
}
