/*
 * The Negotiate (SPNEGO/Kerberos) handshake of the single sign-on chain, through waffle's provider
 * collection. A request whose Authorization header carries a supported token is handed to the
 * provider; when the handshake completes, the Windows account name it established is left on the
 * request for KerberosSsoAuthenticationFilter. A handshake that needs another round has already
 * been answered (401 with the continue token) by the provider. Requests without such a token, or
 * with a token the provider refuses, pass on without an account name.
 */
package com.dravanix.security.kerberos;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.springframework.web.filter.OncePerRequestFilter;

import waffle.servlet.spi.SecurityFilterProviderCollection;
import waffle.util.AuthorizationHeader;
import waffle.windows.auth.IWindowsIdentity;

@Log4j2
public class ProvideWaffleAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Request attribute holding the account name ("DOMAIN\\user") of a completed handshake.
     */
    public static final String WINDOWS_ACCOUNT_ATTRIBUTE = ProvideWaffleAuthenticationFilter.class.getName() + ".account";

    @Setter
    private SecurityFilterProviderCollection provider;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        AuthorizationHeader header = new AuthorizationHeader(request);
        if (!header.isNull() && provider.isSecurityPackageSupported(header.getSecurityPackage())) {
            final IWindowsIdentity identity;
            try {
                identity = provider.doFilter(request, response);
            } catch (IOException | RuntimeException e) {
                log.warn("The {} handshake failed: {}", header.getSecurityPackage(), e.getMessage());
                chain.doFilter(request, response);
                return;
            }
            if (identity == null) {
                // the provider answered with the next handshake round
                return;
            }
            try {
                log.debug("The {} handshake established '{}'", header.getSecurityPackage(), identity.getFqn());
                request.setAttribute(WINDOWS_ACCOUNT_ATTRIBUTE, identity.getFqn());
            } finally {
                identity.dispose();
            }
        }
        chain.doFilter(request, response);
    }
}
