/*
 * Starts one in-memory directory per class and, before each test, points the stored configuration
 * at it. After each test LDAP is switched off again and the request bound to the thread is
 * removed, so neither carries into later tests. Each test builds a token with formLogin, which
 * also binds a mock request to the thread, and hands it to the chained manager. One test checks
 * the account a successful login provisions and then a wrong password; the other checks that a
 * disabled directory user is refused and gets no account.
 */
package com.dravanix.server.manager.ldap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.IntegrationTest;
import com.dravanix.LocalDirectoryServer;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.manager.ChainedAuthenticationManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A form login against an Active-Directory-like LDAP directory (UnboundID's in-memory server,
 * seeded from the LDIF in stubs/) through the real ChainedAuthenticationManager: the directory
 * user gets a local account with the groups the directory names, and a user whose
 * userAccountControl marks it disabled is refused without an account.
 */
class LdapLoginTest extends IntegrationTest {

    private static InMemoryDirectoryServer directory;

    @Autowired
    private ChainedAuthenticationManager chainedAuthenticationManager;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @BeforeAll
    static void startDirectory() throws Exception {
        directory = LocalDirectoryServer.start();
    }

    @AfterAll
    static void stopDirectory() {
        // The true argument also closes connections that are still open.
        directory.shutDown(true);
    }

    @BeforeEach
    void switchOnTheDirectory() {
        LocalDirectoryServer.switchOn(configManager, directory);
    }

    @AfterEach
    void switchOffTheDirectory() {
        configManager.saveValue("dravanix.ldap.enabled", false);
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void aDirectoryUserLogsInAndGetsALocalAccountWithTheMappedGroups() {
        // No local account is created beforehand, so the one read below must come from this login.
        Authentication session = chainedAuthenticationManager.authenticate(formLogin("ada", "Ada-Lovelace-1815"));

        assertThat(session.getPrincipal()).isInstanceOfSatisfying(UserPrincipal.class,
                principal -> assertThat(principal.getUsername()).isEqualTo("ada"));
        User account = transactionTemplate.execute(_ -> (User) userRepository.findByUsername("ada"));
        assertThat(account.isLdapUser()).isTrue();
        assertThat(account.getEmail()).isEqualTo("ada.lovelace@example.org");
        assertThat(account.getFirstName()).isEqualTo("Ada");
        // GROUP_EMPLOYEE exists here; the directory's "Engine Builders" has no local group
        assertThat(account.getGroups()).extracting(IUserGroup::getName).containsExactly("GROUP_EMPLOYEE");
        // the directory keeps the password: the local account holds none
        assertThat(account.getPassword()).isEqualTo(User.LDAP_PASSWORD_PLACEHOLDER);

        // With the account now present locally, a wrong password is still refused, and the chained
        // manager reports it as an AuthenticationServiceException.
        assertThatThrownBy(() -> chainedAuthenticationManager.authenticate(formLogin("ada", "not her password")))
                .isInstanceOf(AuthenticationServiceException.class);
    }

    @Test
    void aUserDisabledInTheDirectoryIsRefused() {
        // The directory's disabled flag surfaces as a DisabledException, wrapped as the cause of
        // the AuthenticationServiceException the chained manager throws.
        assertThatThrownBy(() -> chainedAuthenticationManager.authenticate(formLogin("grace", "Grace-Hopper-1906")))
                .isInstanceOf(AuthenticationServiceException.class)
                .hasCauseInstanceOf(DisabledException.class);

        // A null lookup shows that the refused login provisioned no local account.
        assertThat(userRepository.findByUsername("grace")).isNull();
    }

    /**
     * The token the form login builds, with the details it takes from the request.
     */
    private static Authentication formLogin(String username, String password) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/spring-authenticate");
        request.setRemoteAddr("192.0.2.30");
        UsernamePasswordAuthenticationToken token = UsernamePasswordAuthenticationToken.unauthenticated(username, password);
        token.setDetails(new CustomWebAuthenticationDetails(request));
        // Binds the request to the thread for code that reads the current request through
        // RequestContextHolder; switchOffTheDirectory resets the binding after each test.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return token;
    }
}
