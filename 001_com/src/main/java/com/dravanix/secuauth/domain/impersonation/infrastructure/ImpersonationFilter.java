/*
 * Security-chain filter (registered before AuthorizationFilter by the main chain) that lets an
 * allowed actor switch the request's and session's authentication to another user through the
 * impersonation headers. A refusal leaves ImpersonationService's AccessDeniedException to the
 * chain's exception handling. The servlet container's own registration is switched off, so it runs
 * only inside the security chain.
 */
package com.dravanix.secuauth.domain.impersonation.infrastructure;

import com.dravanix.secuauth.domain.impersonation.application.ImpersonationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@RequiredArgsConstructor
public class ImpersonationFilter extends OncePerRequestFilter {

    private final ImpersonationService impersonationService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        impersonationService.checkImpersonationAndSetSecurityContext(request, response);
        filterChain.doFilter(request, response);
    }

    @Configuration(proxyBeanMethods = false)
    static class Registration {

        @Bean
        FilterRegistrationBean<ImpersonationFilter> impersonationFilterRegistration(ImpersonationFilter impersonationFilter) {
            var registration = new FilterRegistrationBean<>(impersonationFilter);
            registration.setEnabled(false);
            return registration;
        }
    }
}
