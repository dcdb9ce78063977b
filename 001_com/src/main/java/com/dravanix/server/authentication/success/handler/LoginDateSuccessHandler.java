/*
 * After a successful login, stores its time on the user: User.setCurrentLoginDetails moves the
 * time of the login before into lastLogin. Principals of other types (no user behind them) are
 * left alone.
 */
package com.dravanix.server.authentication.success.handler;

import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NullMarked;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@NullMarked
@AllArgsConstructor
public class LoginDateSuccessHandler implements AuthenticationSuccessHandler {

    private final IUserRepository userRepository;

    @Override
    @Transactional
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        if (authentication.getPrincipal() instanceof UserPrincipal principal
                && userRepository.findByUuid(principal.getUserUuid()) instanceof User user) {
            user.setCurrentLoginDetails(System.currentTimeMillis());
        }
    }
}
