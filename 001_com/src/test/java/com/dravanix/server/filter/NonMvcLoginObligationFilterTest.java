/*
 * Runs NonMvcLoginObligationFilter as a plain servlet filter, outside Spring MVC's handler chain.
 * filter() builds a new TfaLoginCheckingInterceptor and a new ForceNewPasswordInterceptor by hand,
 * fills them through setters with beans from the application context, and gives both to the filter
 * together with two path prefixes. handle() posts a request through that filter into a
 * MockFilterChain. The test stores a user who is due a password change, puts that user's name into
 * the security context, and then checks which paths are answered with 403 and which reach the
 * chain.
 */
package com.dravanix.server.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.intercept.ForceNewPasswordInterceptor;
import com.dravanix.server.intercept.TfaLoginCheckingInterceptor;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.json.JsonMapper;

/**
 * The login obligations outside Spring MVC: a user who must set a new password is stopped on the
 * GraphQL and data-room upload paths (with a JSON answer), while other paths pass unchecked.
 */
class NonMvcLoginObligationFilterTest extends IntegrationTest {

    /**
     * The qualifiers select the beans named configManager and securityManager, which are then
     * passed to both interceptors.
     */
    @Autowired
    @Qualifier("configManager")
    private IConfigManager configManager;
    @Autowired
    @Qualifier("securityManager")
    private ISecurityManager securityManager;
    @Autowired
    private FindUserByUsername findUserByUsername;
    @Autowired
    private FindLoggedInUser findLoggedInUser;
    @Autowired
    private IProcessManager processManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @AfterEach
    void clearLogin() {
        SecurityContextHolder.clearContext();
    }

    /**
     * A new filter, with new interceptors, is built for each request, so no state inside an
     * interceptor carries over from one path to the next.
     */
    private NonMvcLoginObligationFilter filter() {
        var tfa = new TfaLoginCheckingInterceptor();
        tfa.setConfigManager(configManager);
        tfa.setSecurityManager(securityManager);
        tfa.setFindUserByUsername(findUserByUsername);
        var forceNewPassword = new ForceNewPasswordInterceptor();
        forceNewPassword.setSecurityManager(securityManager);
        forceNewPassword.setFindUserByUsername(findUserByUsername);
        forceNewPassword.setFindLoggedInUser(findLoggedInUser);
        forceNewPassword.setProcessManager(processManager);
        // A default Jackson 3 JsonMapper is used to write the JSON body of the refusal.
        forceNewPassword.setObjectMapper(JsonMapper.builder().build());
        // The prefixes "/graphql/" and "/graphql-ws" are what the test's paths are matched
        // against: "/graphql/x" is stopped, while "/graphqlx" passes.
        return new NonMvcLoginObligationFilter(tfa, forceNewPassword, "/graphql/", "/graphql-ws");
    }

    private MockHttpServletResponse handle(String path, MockFilterChain chain) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        // Each request gets its own empty session, so nothing stored for one path is seen by the
        // next.
        request.setSession(new MockHttpSession());
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter().doFilter(request, response, chain);
        return response;
    }

    @Test
    void aUserForcedToSetANewPasswordIsStoppedOnlyOnTheNonMvcPaths() throws Exception {
        String name = "non-mvc-" + UUID.randomUUID().toString().substring(0, 8);
        transactionTemplate.executeWithoutResult(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash(passwordEncoder.encode("Old-Secret!pass1"));
            user.setLanguage("en");
            // The user is saved with state 40 and a forced-password date one minute before now, so
            // the obligation is already due when the filter checks it.
            user.setState(40);
            user.setForceNewPasswordDate(System.currentTimeMillis() - 60_000L);
            user.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            userRepository.save(user);
        });
        // An authenticated token that has only the user's name, with no credentials and no
        // authorities, is enough for the interceptors to look the user up by name.
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(name, null, List.of()));

        // Three paths are stopped, including the upload path written with a ";v=1" matrix
        // parameter.
        for (String path : List.of("/graphql", "/graphql/x", "/datarooms;v=1/upload/file")) {
            MockFilterChain chain = new MockFilterChain();
            MockHttpServletResponse stopped = handle(path, chain);
            assertThat(stopped.getStatus()).as(path).isEqualTo(403);
            // The JSON refusal names the user's address as well as the message.
            assertThat(stopped.getContentAsString()).contains("Password change has been requested", name + "@example.org");
            // A null request in the chain means the filter answered by itself and never called the
            // chain.
            assertThat(chain.getRequest()).as(path).isNull();
        }
        // These paths pass unchecked even though the same user is due a change; for example, the
        // upload path with "/more" appended is let through.
        for (String path : List.of("/graphqlx", "/datarooms/upload/file/more", "/secumails/inbox")) {
            MockFilterChain chain = new MockFilterChain();
            // 200 is the mock response's default status, which means the filter wrote no error.
            assertThat(handle(path, chain).getStatus()).as(path).isEqualTo(200);
            assertThat(chain.getRequest()).as(path).isNotNull();
        }
    }
}
