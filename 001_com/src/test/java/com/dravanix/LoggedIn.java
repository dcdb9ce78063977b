package com.dravanix;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Puts a user into the security context as a login leaves them there: the slim principal with the
 * given authorities.
 */
public final class LoggedIn {

    private LoggedIn() {
    }

    /**
     * A MockMvc whose requests carry one session, as a logged-in browser's do: the login checks of
     * the web layer send a logged-in user without a session back to the login page.
     */
    public static MockMvc mockMvc(WebApplicationContext context) {
        return MockMvcBuilders.webAppContextSetup(context).defaultRequest(get("/").session(new MockHttpSession())).build();
    }

    public static void as(User user, List<String> authorities) {
        UserPrincipal principal = new UserPrincipal(user.getUuid(), user.getUsername(), user.getEmail(), authorities, true,
                user.getSessionRevision());
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
    }

    /**
     * Leaves a visitor nobody is logged in for as the main chain does: the anonymous user with
     * ROLE_ANONYMOUS.
     */
    public static void anonymously() {
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("test", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
    }

    /**
     * A stored session in which the user is logged in, as the login leaves it, and its cookie for
     * requests over HTTP.
     */
    public static <S extends Session> String sessionCookie(SessionRepository<S> repository, User user, List<String> authorities) {
        as(user, authorities);
        S session = repository.createSession();
        session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY,
                new SecurityContextImpl(SecurityContextHolder.getContext().getAuthentication()));
        repository.save(session);
        SecurityContextHolder.clearContext();
        return "SESSION=" + Base64.getEncoder().encodeToString(session.getId().getBytes(StandardCharsets.UTF_8));
    }
}
