/*
 * Integration tests of password login. They call ChainedAuthenticationManager and the failure
 * handler directly, with a MockHttpServletRequest bound to RequestContextHolder as the login
 * filter's request would be. Before each test, the request is bound and the highest audit event ID
 * is recorded, so audit lookups see only that test's events; after each test the request is
 * unbound. Accounts come from Employees.stored with a fixed password. The tests check what login
 * leaves behind: audit rows, brute-force counters in Hazelcast and SECURITY_STATE, captcha state,
 * session revision checks, disabled accounts and queued mails. Settings changed in a test are
 * restored in its finally block.
 */
package com.dravanix.server.authentication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.dravanix.Employees;
import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.hazelcast.CustomHazelcastConfig;
import com.dravanix.server.authentication.audit.LoginFailureReason;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.filter.SessionRevocationFilter;
import com.dravanix.server.authentication.handler.CustomSimpleUrlAuthenticationFailureHandler;
import com.dravanix.server.authentication.manager.ChainedAuthenticationManager;
import com.dravanix.server.info.AuthenticationFailureInfo;
import com.dravanix.server.manager.bruteforce.IBruteForceManager;
import com.dravanix.server.manager.captcha.ICaptchaManager;
import com.dravanix.server.manager.security.SecurityManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import com.hazelcast.map.IMap;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The form login through the real login chain, as the /spring-authenticate filter drives it: a
 * saved account's password logs in to a slim session principal, a wrong one is refused and
 * audited, the failure handler sends the browser back to the login page with the error code and
 * counts the failure, written behind to SECURITY_STATE where it outlives the map's entry, a
 * login with the solved captcha ends the captcha, a password change ends the sessions opened
 * before it, and too many wrong passwords disable the account.
 */
class LoginTest extends IntegrationTest {

    /**
     * The password every stored test user gets, and the one the successful logins send.
     */
    private static final String PASSWORD = "Login-Secret!pass1";
    /**
     * Parses the JSON held in the AUDITEVENT DETAILS column.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    @Autowired
    private ChainedAuthenticationManager chainedAuthenticationManager;
    @Autowired
    @Qualifier("customAuthenticationFailureHandler")
    private CustomSimpleUrlAuthenticationFailureHandler failureHandler;
    @Autowired
    private SecurityManager securityManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;
    @Autowired
    private IBruteForceManager bruteForceManager;
    @Autowired
    private ICaptchaManager captchaManager;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    /**
     * The distributed map of brute-force failures, keyed as in "answered:<username>". It is backed
     * by the SECURITY_STATE table.
     */
    @Autowired
    @Qualifier(CustomHazelcastConfig.BRUTE_FORCE_FAILURES_MAP_NAME)
    private IMap<String, AuthenticationFailureInfo> bruteForceFailures;

    private MockHttpServletRequest request;
    /**
     * The highest AUDITEVENT ID seen before the test. loginFailedEventOf looks only above it.
     */
    private long lastEventBefore;

    @BeforeEach
    void bindLoginRequest() {
        // The request is bound to RequestContextHolder so that code reading the current request
        // sees this address and User-Agent, just as it would during a real login.
        request = new MockHttpServletRequest("POST", "/spring-authenticate");
        request.setRemoteAddr("198.51.100.7");
        request.addHeader("User-Agent", "Mozilla/5.0 (LoginTest)");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // COALESCE makes the value 0 when AUDITEVENT is empty, so every event then counts as new.
        lastEventBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Map.of(), Long.class);
    }

    @AfterEach
    void unbindLoginRequest() {
        // Unbinding stops the request from leaking into later tests on the same thread.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void theRightPasswordLogsInWithASlimPrincipal() {
        User user = storeUser();

        // The token's details wrap the bound request, so the login knows the client address.
        Authentication result = chainedAuthenticationManager.authenticate(loginToken(user.getUsername(), PASSWORD));

        assertThat(result.isAuthenticated()).isTrue();
        // Credentials are cleared from the successful authentication, so the password is not kept
        // in the session.
        assertThat(result.getCredentials()).isNull();
        assertThat(result.getPrincipal()).isInstanceOfSatisfying(UserPrincipal.class, principal -> {
            assertThat(principal.getUserUuid()).isEqualTo(user.getUuid());
            // The principal carries the account's session revision. SessionRevocationFilter later
            // compares it to end sessions after a password change.
            assertThat(principal.getSessionRevision()).isEqualTo(user.getSessionRevision());
        });
        assertThat(result.getDetails()).isInstanceOf(CustomWebAuthenticationDetails.class);
    }

    @Test
    void aWrongPasswordIsRefusedAndAudited() {
        User user = storeUser();

        // The thrown exception wraps BadCredentialsException as its root cause.
        // LoginFailureReason.of reads BAD_CREDENTIALS from it.
        assertThatThrownBy(() -> chainedAuthenticationManager.authenticate(loginToken(user.getUsername(), "wrong-" + PASSWORD)))
                .isInstanceOfSatisfying(AuthenticationException.class,
                        e -> assertThat(LoginFailureReason.of(e)).isEqualTo(LoginFailureReason.BAD_CREDENTIALS))
                .hasRootCauseInstanceOf(BadCredentialsException.class);

        // Exactly one USER_LOGIN_FAILED event for this user must have been written since the test
        // began.
        JsonNode columns = loginFailedEventOf(user.getUsername()).path("columns");
        assertThat(columns.path("LOGIN_FAILURE_REASON").asString()).isEqualTo("BAD_CREDENTIALS");
    }

    @Test
    void aFailedFormLoginGoesBackToTheLoginPageWithItsCodeAndStaysCountedAfterARestart() throws Exception {
        // An unknown, random username gives a failure counter that no other run has touched.
        String username = "nobody-" + UUID.randomUUID().toString().substring(0, 8);
        request.addParameter("username", username);
        MockHttpServletResponse response = new MockHttpServletResponse();

        // The handler is called directly, so the redirect and the counting happen without the
        // filter chain.
        failureHandler.onAuthenticationFailure(request, response, new BadCredentialsException("Bad credentials"));

        assertThat(response.getRedirectedUrl())
                .endsWith("/login?errCode=" + CustomSimpleUrlAuthenticationFailureHandler.WEBUI_AUTHENTICATION_ERROR_CODE);
        // The counter key is "answered:" followed by the username, as the handler records it.
        String counter = "answered:" + username;
        // The counter reaches SECURITY_STATE through a write-behind, which is not synchronous. The
        // test waits up to 30 seconds for exactly one row.
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM SECURITY_STATE WHERE MAP_NAME = :map AND ENTRY_KEY = :key",
                Map.of("map", CustomHazelcastConfig.BRUTE_FORCE_FAILURES_MAP_NAME, "key", counter), Long.class) == 1);
        // as after a restart, the member no longer holds the entry and loads it from the table
        bruteForceFailures.evict(counter);
        assertThat(bruteForceFailures.get(counter).getFailedAttempts()).isEqualTo(1);
    }

    @Test
    void aLoginWithTheSolvedCaptchaLetsTheNextLoginGoWithoutOne() {
        User user = storeUser();
        // dravanix.captcha.max.auth.failures defaults to 3
        for (int failure = 0; failure < 3; failure++) {
            captchaManager.registerFailedAuthentication(user.getUsername());
        }
        // The submitted captcha text equals the text stored in the session, so the captcha counts
        // as solved.
        request.setParameter("j_captcha", "ABCDEFGH");
        request.getSession().setAttribute("KAPTCHA_SESSION_KEY", "ABCDEFGH");

        chainedAuthenticationManager.authenticate(loginToken(user.getUsername(), PASSWORD));

        // A successful login with the solved captcha clears the captcha requirement for this user.
        assertThat(captchaManager.isCaptchaRequired(user.getUsername())).isFalse();
    }

    @Test
    void aPasswordChangeEndsTheSessionOpenedBeforeIt() throws Exception {
        User user = storeUser();
        // A real login result is put into the session, so its principal holds the revision from
        // before the password change.
        Authentication loggedIn = chainedAuthenticationManager.authenticate(loginToken(user.getUsername(), PASSWORD));
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("SPRING_SECURITY_CONTEXT", new SecurityContextImpl(loggedIn));
        // Built by hand over the user repository, so it reads the current revision straight from
        // the database.
        SessionRevocationFilter filter = new SessionRevocationFilter(userRepository);

        // still the current revision: the session survives the next request
        filter.doFilter(sessionRequest(session), new MockHttpServletResponse(), new MockFilterChain());
        assertThat(session.isInvalid()).isFalse();

        // The password change runs in its own committed transaction, so the filter's next read
        // sees the new account state.
        transactionTemplate.executeWithoutResult(_ -> securityManager.saveUserWithNewPassword(
                userRepository.findByUuid(user.getUuid()), "Changed-" + PASSWORD));

        filter.doFilter(sessionRequest(session), new MockHttpServletResponse(), new MockFilterChain());
        assertThat(session.isInvalid()).isTrue();
    }

    @Test
    void tooManyWrongPasswordsDisableTheAccountAndWarnItsOwnerAndTheAdministrators() {
        User user = storeUser();
        String adminAddress = "brute-admin-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        // These settings turn on account locking and mails to both the owner and the given admin
        // address.
        Map<String, Serializable> settings = Map.of("dravanix.bruteforce.lock.account", true,
                "dravanix.bruteforce.notification.enabled", true, "dravanix.bruteforce.notification.admin.enabled", true,
                "dravanix.bruteforce.notification.mails", adminAddress);
        // The old value of each key is saved before it is overwritten, and the finally block
        // writes them back.
        Map<String, Serializable> before = new HashMap<>();
        settings.forEach((key, value) -> {
            before.put(key, configManager.findValue(key));
            configManager.saveValue(key, value);
        });
        try {
            // a login forgets the failures before it
            assertThatThrownBy(() -> chainedAuthenticationManager.authenticate(loginToken(user.getUsername(), "wrong")));
            chainedAuthenticationManager.authenticate(loginToken(user.getUsername(), PASSWORD));
            assertThat(bruteForceManager.getCurrentAuthenticationFailures())
                    .noneMatch(info -> user.getUsername().equals(info.getAuthIdentifier()));

            int maxFailures = configManager.findValueInteger("dravanix.bruteforce.max.auth.failures");
            // The loop runs from 0 to maxFailures inclusive: with a limit of 5, that is 6 wrong
            // attempts, one more than the limit allows.
            for (int attempt = 0; attempt <= maxFailures; attempt++) {
                assertThatThrownBy(() -> chainedAuthenticationManager.authenticate(loginToken(user.getUsername(), "wrong")));
            }

            assertThat(userRepository.findByUuid(user.getUuid()).isEnabled()).isFalse();
            // Only mails to the owner or the test's admin address are kept, so mails queued by
            // other tests do not count.
            List<String> mails = transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                    .filter(mail -> List.of(user.getAddress(), adminAddress).contains(mail.getToAddress()))
                    .map(mail -> mail.getToAddress() + ": " + mail.getSubject()).toList());
            // Exactly one mail to each recipient, matched by address and subject.
            assertThat(mails).containsExactlyInAnyOrder(user.getAddress() + ": Your account has been disabled",
                            adminAddress + ": An account has been disabled after failed logins");
        } finally {
            // Restores the saved values even if an assertion above failed.
            before.forEach(configManager::saveValue);
        }
    }

    private UsernamePasswordAuthenticationToken loginToken(String username, String password) {
        // The username also goes onto the bound request as a parameter, where the login code reads
        // it alongside the token.
        request.addParameter("username", username);
        UsernamePasswordAuthenticationToken token = UsernamePasswordAuthenticationToken.unauthenticated(username, password);
        // The details are built from the bound request, so they hold the test's remote address and
        // User-Agent.
        token.setDetails(new CustomWebAuthenticationDetails(request));
        return token;
    }

    private static MockHttpServletRequest sessionRequest(MockHttpSession session) {
        // A later request that reuses the given session, as the next page load after login would.
        MockHttpServletRequest next = new MockHttpServletRequest("GET", "/secumails/inbox");
        next.setSession(session);
        return next;
    }

    private User storeUser() {
        // Stores a new account whose password is PASSWORD, hashed with the application's encoder.
        return Employees.stored("login", PASSWORD, transactionTemplate, userRepository, userGroupRepository, passwordEncoder);
    }

    private JsonNode loginFailedEventOf(String loginEmail) {
        // Reads the failure events written after lastEventBefore and keeps those whose LOGIN_EMAIL
        // column matches. Exactly one must match.
        List<JsonNode> details = jdbcTemplate.queryForList(
                        "SELECT DETAILS FROM AUDITEVENT WHERE ID > :id AND EVENTTYPE = :type",
                        Map.of("id", lastEventBefore, "type", "USER_LOGIN_FAILED"), String.class).stream()
                .map(JSON::readTree)
                .filter(node -> loginEmail.equals(node.path("columns").path("LOGIN_EMAIL").asString()))
                .toList();
        assertThat(details).hasSize(1);
        return details.getFirst();
    }
}
