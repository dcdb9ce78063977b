/*
 * The role with a given authority, e.g. a module's role "config.group.reporting": the stored one,
 * or a new one stored with that authority and no licence flags when none exists yet.
 */
package com.dravanix.server.manager.security;

import com.dravanix.server.model.Role;
import com.dravanix.server.persistence.user.IRoleRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class GetOrCreateRole {

    private final IRoleRepository roleRepository;

    @Transactional
    public Role getOrCreateRole(String authority) {
        final Role stored = (Role) roleRepository.findByAuthority(authority);
        if (stored != null) {
            return stored;
        }
        final Role created = roleRepository.save(new Role(authority));
        log.info("Created role [{}]", authority);
        return created;
    }
}
