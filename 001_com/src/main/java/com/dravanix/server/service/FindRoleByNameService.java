/*
 * Gives the web layer the stored role of a name (the authority, e.g. "ROLE_ADMIN" or a module's
 * "config.group.reporting"); null for a name no role has. The lookup is FindRoleByName's.
 */
package com.dravanix.server.service;

import com.dravanix.model.IRole;
import com.dravanix.server.manager.security.FindRoleByName;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindRoleByNameService {

    private final FindRoleByName findRoleByName;

    public IRole findRoleByName(String name) {
        return findRoleByName.findRoleByName(name);
    }
}
