/*
 * Stand-in for waffle-spring-security's NegotiateSecurityFilterEntryPoint, which is not published
 * for Spring Security 7. As the entry point of the single sign-on chain it asks the client to
 * authenticate: 401 with the WWW-Authenticate challenges of the providers it was given (here
 * "Negotiate"), keeping the connection open for the handshake.
 */
package waffle.spring;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

import waffle.servlet.spi.SecurityFilterProviderCollection;

public class NegotiateSecurityFilterEntryPoint implements AuthenticationEntryPoint {

    private SecurityFilterProviderCollection provider;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
            throws IOException {
        response.setHeader("Connection", "keep-alive");
        provider.sendUnauthorized(response);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.flushBuffer();
    }

    public void setProvider(SecurityFilterProviderCollection provider) {
        this.provider = provider;
    }
}
