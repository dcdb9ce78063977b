/*
 * Tests Negotiate single sign-on on /sso/login against an in-memory LDAP directory, sending
 * requests through the full filter chains. The directory starts once for the class. Before each
 * test the directory lookup is switched on and then SSO, and after each test both are switched
 * off. The sso and negotiate helpers build every request, so each one is HTTPS from the same
 * remote address. A Negotiate token here is just the base64 of a principal name. The first
 * exchange shows the two-step flow: a plain request gets the challenge, and a request with the
 * token logs the user in.
 */
package com.dravanix.security.kerberos;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LocalDirectoryServer;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IRoleRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * Windows/Kerberos single sign-on through the real filter chains: /sso asks for a Negotiate token,
 * a token for a directory user (the stubs' SSPI stand-in takes base64 "user@REALM") logs that user
 * in and sends the browser to the target stored before the sign-on, or, without the web UI role, to
 * the access-denied page; with SSO off /sso is not there.
 */
class KerberosSsoTest extends IntegrationTest {

    private static InMemoryDirectoryServer directory;

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IRoleRepository roleRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;

    private MockMvc mockMvc;

    @BeforeAll
    static void startDirectory() throws Exception {
        directory = LocalDirectoryServer.start();
    }

    @AfterAll
    static void stopDirectory() {
        // true also closes connections still open to the server.
        directory.shutDown(true);
    }

    @BeforeEach
    void switchOnSsoAndTheDirectory() {
        // A fresh MockMvc per test means the first challenge request starts with no leftover
        // session.
        mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // The directory is wired into the configuration before SSO is enabled, so the first SSO
        // request already finds its users.
        LocalDirectoryServer.switchOn(configManager, directory);
        configManager.saveValue("dravanix.sso.enabled", true);
    }

    @AfterEach
    void switchOff() {
        // Both switches are reset in one saveValues call, so later test classes see SSO and LDAP
        // off.
        configManager.saveValues(Map.<String, Serializable>of("dravanix.sso.enabled", false, "dravanix.ldap.enabled", false));
    }

    @Test
    void aDirectoryUserSignsOnWithANegotiateTokenAndGoesToTheStoredTarget() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The continue parameter is stored in the session during this unauthenticated request. The
        // answer is 401 with a bare Negotiate challenge.
        mockMvc.perform(sso("/sso/login").param("continue", "https://elsewhere.example/secumails/outbox?tab=2").session(session))
                .andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", "Negotiate"));

        mockMvc.perform(negotiate("/sso/login", "ada@EXAMPLE.ORG").session(session))
                .andExpect(status().isFound())
                .andExpect(redirectedUrl("https://localhost/secumails/outbox?tab=2"));

        // After login, the security context is saved in the session under Spring Security's
        // standard key.
        SecurityContext securityContext = (SecurityContext) session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        assertThat(securityContext.getAuthentication().getPrincipal()).isInstanceOfSatisfying(UserPrincipal.class,
                principal -> assertThat(principal.getUsername()).isEqualTo("ada"));
    }

    @Test
    void aDirectoryUserWithoutTheWebUiRoleEndsOnTheAccessDeniedPage() throws Exception {
        // hedy's directory group, as a local group that grants OAuth2 clients but not the web UI
        transactionTemplate.executeWithoutResult(_ -> {
            // The group is created only if missing, so repeated runs against the same database add
            // no duplicate. It carries ROLE_OAUTH2_USER only.
            if (userGroupRepository.findByName("Signal Engineers") == null) {
                UserGroup group = new UserGroup("Signal Engineers");
                group.addRole((Role) roleRepository.findByAuthority("ROLE_OAUTH2_USER"));
                userGroupRepository.save(group);
            }
        });

        // Authentication succeeds here, so the refusal is 403 with a forward to the access-denied
        // page, not a 401 challenge.
        mockMvc.perform(negotiate("/sso/login", "hedy@EXAMPLE.ORG"))
                .andExpect(status().isForbidden())
                .andExpect(forwardedUrl("/webui/accessDenied.html"));
    }

    @Test
    void unknownDisabledAndMalformedIdentitiesAreNotLoggedIn() throws Exception {
        // A principal unknown to the directory gets 401, and no session is opened.
        mockMvc.perform(negotiate("/sso/login", "nobody@EXAMPLE.ORG")).andExpect(status().isUnauthorized());
        // This principal is also refused with 401 rather than 403, so no login happens.
        mockMvc.perform(negotiate("/sso/login", "grace@EXAMPLE.ORG")).andExpect(status().isUnauthorized());
        // not a principal name: the handshake fails and the challenge is sent again
        mockMvc.perform(negotiate("/sso/login", "ada"))
                .andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", "Negotiate"));
    }

    @Test
    void withSsoSwitchedOffTheSsoPathsAreNotFound() throws Exception {
        // Switched off inside the test itself. The @AfterEach method sets it off again anyway.
        configManager.saveValue("dravanix.sso.enabled", false);

        // With SSO off, the path answers 404 and sends no Negotiate challenge, with or without a
        // token.
        mockMvc.perform(sso("/sso/login")).andExpect(status().isNotFound()).andExpect(header().doesNotExist("WWW-Authenticate"));
        mockMvc.perform(negotiate("/sso/login", "ada@EXAMPLE.ORG")).andExpect(status().isNotFound());
    }

    /**
     * Over HTTPS, as the chains demand, from an address of its own (failed logins count per address).
     */
    private static MockHttpServletRequestBuilder sso(String path) {
        // Port 443 is written explicitly, so the request URL names HTTPS on its standard port.
        return get("https://localhost:443" + path).with(request -> {
            request.setRemoteAddr("192.0.2.88");
            return request;
        });
    }

    private static MockHttpServletRequestBuilder negotiate(String path, String principal) {
        // The token is base64 of the principal's UTF-8 bytes. For example, "ada" encodes to
        // "YWRh", giving the header "Negotiate YWRh".
        return sso(path).header("Authorization",
                "Negotiate " + Base64.getEncoder().encodeToString(principal.getBytes(StandardCharsets.UTF_8)));
    }
}
