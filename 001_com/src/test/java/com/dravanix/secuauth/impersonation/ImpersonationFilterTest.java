/*
 * Checks that a user logged in through the session can act as another user for one request by
 * sending the impersonation email and reason headers. Each test runs through a hand-built chain:
 * the SessionRevocationFilter runs first, then a FilterChainProxy that loads the context from the
 * session, translates access-denied errors into a recorded 403, runs the ImpersonationFilter and
 * then requires an authenticated user. A last filter copies the Authentication it sees into a
 * request attribute so the test can read it afterwards. Setup switches on the impersonation
 * release flag and notes the newest audit event ID; teardown restores the flags.
 */
package com.dravanix.secuauth.impersonation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.dravanix.IntegrationTest;
import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.model.IRole;
import com.dravanix.secuauth.domain.impersonation.application.ImpersonationService;
import com.dravanix.secuauth.domain.impersonation.infrastructure.ImpersonationFilter;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.authentication.filter.SessionRevocationFilter;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.audit.AuditAccessDenied;
import com.dravanix.server.security.audit.RecordingAccessDeniedHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authorization.AuthenticatedAuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * Impersonation by the X-DRAVANIX-Impersonate-* headers through the ImpersonationFilter, placed
 * before the AuthorizationFilter of a session-backed chain as the main security chain places it,
 * behind the SessionRevocationFilter that runs in front of the chains.
 */
class ImpersonationFilterTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private ImpersonationFilter impersonationFilter;
    @Autowired
    private AuditAccessDenied auditAccessDenied;
    @Autowired
    private ReleaseFlags releaseFlags;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Rebuilt before each test around the hand-built chain, so every request passes through the
     * same filters in the same order.
     */
    private MockMvc mvc;
    /**
     * Release flags as they stood before the test; they are put back after each test so the
     * switched-on flag does not leak into other tests.
     */
    private Map<String, Boolean> flagsBefore;
    /**
     * Highest AUDITEVENT ID before the test; events() reads only newer rows, so rows from earlier
     * tests never count.
     */
    private long lastEventBefore;

    @BeforeEach
    void buildChainAndSwitchOnTheFlag() {
        // Sits ahead of the impersonation and authorization filters, so an access-denied error
        // thrown by either reaches the recording handler and is answered 403.
        var exceptionTranslation = new ExceptionTranslationFilter(new Http403ForbiddenEntryPoint());
        exceptionTranslation.setAccessDeniedHandler(new RecordingAccessDeniedHandler(auditAccessDenied));
        // Order matters: the context is loaded from the session before impersonation replaces it,
        // and AuthorizationFilter then checks the impersonated user rather than the logged-in one.
        var chain = new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
                new SecurityContextHolderFilter(new HttpSessionSecurityContextRepository()), exceptionTranslation,
                impersonationFilter, new AuthorizationFilter(AuthenticatedAuthorizationManager.authenticated()),
                (request, response, next) -> {
                    // Read at the end of the chain, after impersonation; the SecurityContextHolder
                    // is cleared once the request ends, so the tests read this attribute instead.
                    request.setAttribute("authentication", SecurityContextHolder.getContext().getAuthentication());
                    next.doFilter(request, response);
                });
        // The SessionRevocationFilter is added ahead of the proxy, so every request meets it
        // before any security chain.
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(new SessionRevocationFilter(userRepository), new FilterChainProxy(chain)).build();
        flagsBefore = releaseFlags.getReleaseFlags();
        // Copied so that the saved map is left as it was for restoreFlags.
        var flags = new HashMap<>(flagsBefore);
        flags.put(ImpersonationService.RELEASE_FLAG, true);
        releaseFlags.setReleaseFlags(flags);
        // COALESCE yields 0 on an empty table, so the query never returns null and events() then
        // sees every row.
        lastEventBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Map.of(), Long.class);
    }

    @AfterEach
    void restoreFlags() {
        releaseFlags.setReleaseFlags(flagsBefore);
    }

    @Test
    @SuppressWarnings("unchecked")
    void anAdministratorActsAsAnEmployeeForOneRequestAndTheSwitchIsAudited() throws Exception {
        // Each user gets the roles of one group; the administrator is the actor and the employee
        // is the target.
        UserPrincipal admin = store("imp-admin", "GROUP_ADMIN");
        UserPrincipal employee = store("imp-employee", "GROUP_EMPLOYEE");
        MockHttpSession session = loggedIn(admin);

        MvcResult result = impersonate(session, employee.getEmail());

        // Only a 403 counts as failure here; any other status means the request got past the
        // authorization check.
        assertThat(result.getResponse().getStatus()).isNotEqualTo(403);
        var authentication = (Authentication) result.getRequest().getAttribute("authentication");
        assertThat(((User) authentication.getPrincipal()).getUuid()).isEqualTo(employee.getUserUuid());
        // The request carries the target's roles, so ROLE_ADMIN from the actor must be absent.
        assertThat(authentication.getAuthorities()).extracting(a -> a.getAuthority())
                .contains("ROLE_UI_USER", "ROLE_SENDER").doesNotContain("ROLE_ADMIN");
        // The details name who is really acting and the reason sent in the header.
        assertThat((Map<String, Object>) authentication.getDetails()).containsEntry("actor", admin.getUserUuid())
                .containsEntry("reason", "support ticket 7");
        // Exactly one started event is written, and its details name the target email and the
        // reason.
        assertThat(events("IMPERSONATION_STARTED")).singleElement().satisfies(details ->
                assertThat(details).contains(employee.getEmail(), "support ticket 7"));

        // the session keeps the administrator's own login, and the next plain request keeps the session
        mvc.perform(get("/webui/impersonation-probe").session(session));
        // Impersonating must not invalidate the session that the administrator logged in with.
        assertThat(session.isInvalid()).isFalse();
        // The stored context still holds the administrator, so the switch applied to that one
        // request only and was never saved.
        assertThat(((SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT")).getAuthentication().getPrincipal())
                .isEqualTo(admin);
    }

    @Test
    void refusalsAreAuditedAndAnswered403() throws Exception {
        UserPrincipal admin = store("imp-admin", "GROUP_ADMIN");
        UserPrincipal otherAdmin = store("imp-admin2", "GROUP_ADMIN");
        UserPrincipal employee = store("imp-employee", "GROUP_EMPLOYEE");

        // An employee lacks the authority needed to impersonate at all.
        MvcResult notAllowed = impersonate(loggedIn(employee), admin.getEmail());
        // An administrator may not impersonate another administrator.
        MvcResult protectedTarget = impersonate(loggedIn(admin), otherAdmin.getEmail());
        // A random address matches no stored user.
        MvcResult unknown = impersonate(loggedIn(admin), "nobody." + UUID.randomUUID() + "@example.org");

        for (MvcResult result : List.of(notAllowed, protectedTarget, unknown)) {
            assertThat(result.getResponse().getStatus()).isEqualTo(403);
            // The context stored in the session has no details, as loggedIn created it, so no
            // impersonation data was written back on refusal.
            var authentication = ((SecurityContext) result.getRequest().getSession().getAttribute("SPRING_SECURITY_CONTEXT")).getAuthentication();
            assertThat(authentication.getDetails()).isNull();
        }
        // Events come back in ID order, which matches the order of the three requests above.
        assertThat(events("IMPERSONATION_DENIED")).hasSize(3).satisfiesExactly(
                details -> assertThat(details).contains("actor_missing_required_authority"),
                details -> assertThat(details).contains("policy_denied"),
                details -> assertThat(details).contains("target_not_found"));
        assertThat(events("IMPERSONATION_STARTED")).isEmpty();
    }

    /**
     * Every call uses the same reason, which the tests then look for in the authentication details
     * and in the audit events.
     */
    private MvcResult impersonate(MockHttpSession session, String email) throws Exception {
        return mvc.perform(get("/webui/impersonation-probe").session(session)
                .header(ImpersonationService.HEADER_EMAIL, email)
                .header(ImpersonationService.HEADER_REASON, "support ticket 7")).andReturn();
    }

    private UserPrincipal store(String prefix, String group) {
        // An eight-character random suffix keeps names and emails distinct across tests and runs.
        String name = prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
        // The group lookup and the save share one transaction; the principal is built from the
        // saved user, with its role names and session revision.
        return transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName(group));
            User saved = userRepository.save(user);
            return new UserPrincipal(saved.getUuid(), saved.getUsername(), saved.getEmail(),
                    saved.getRoles().stream().map(IRole::getName).toList(), true, saved.getSessionRevision());
        });
    }

    private static MockHttpSession loggedIn(UserPrincipal principal) {
        var session = new MockHttpSession();
        // The context is stored under the default key that HttpSessionSecurityContextRepository
        // reads, so the chain sees the user as logged in without a login request.
        session.setAttribute("SPRING_SECURITY_CONTEXT", new SecurityContextImpl(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities())));
        return session;
    }

    private List<String> events(String type) {
        return jdbcTemplate.queryForList("SELECT DETAILS FROM AUDITEVENT WHERE ID > :id AND EVENTTYPE = :type ORDER BY ID",
                Map.of("id", lastEventBefore, "type", type), String.class);
    }
}
