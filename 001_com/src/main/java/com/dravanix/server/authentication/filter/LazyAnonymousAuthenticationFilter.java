/*
 * The anonymous authentication of the main chain: a request nobody is logged in for gets the
 * anonymous user's name and the roles of that system user's groups. The roles are read from the
 * database once, on the first request that needs them, not when the chain is built.
 */
package com.dravanix.server.authentication.filter;

import com.dravanix.model.IEntity;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class LazyAnonymousAuthenticationFilter extends AnonymousAuthenticationFilter {

    private final String key;
    private final String username;
    private final IUserRepository userRepository;
    private volatile List<GrantedAuthority> authorities;

    public LazyAnonymousAuthenticationFilter(String key, String username, IUserRepository userRepository) {
        super(key, username, AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));
        this.key = key;
        this.username = username;
        this.userRepository = userRepository;
    }

    @Override
    protected Authentication createAuthentication(HttpServletRequest request) {
        var token = new AnonymousAuthenticationToken(key, username, anonymousAuthorities());
        token.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
        return token;
    }

    private List<GrantedAuthority> anonymousAuthorities() {
        if (authorities == null) {
            var anonymousUser = userRepository.findByUsername(username);
            List<GrantedAuthority> roles = anonymousUser instanceof IEntity entity
                    ? userRepository.findRoleAuthoritiesByUserIds(List.of(entity.getId())).stream()
                        .map(row -> (GrantedAuthority) new SimpleGrantedAuthority((String) row[1])).toList()
                    : List.of();
            // Without the anonymous system user, visitors keep the one role the public pages ask for.
            authorities = roles.isEmpty() ? AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS") : roles;
        }
        return authorities;
    }
}
