/*
 * Tests how SAML creates accounts, in two ways. One is a first login: a response posted to
 * /saml/SSO creates the user, and group mapping keeps only the groups that exist. The other is
 * UserDataPort directly: createSamlUser stores a SAML account in the default group, which the port
 * can then find by email and by exact external ID. Before each test, SAML and SAML group mapping
 * are switched on; afterwards both are switched off. Names get a random suffix, so every run
 * creates new accounts.
 */
package com.dravanix.security.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.stubs.saml.SamlIdpStandIn;
import com.dravanix.user.domain.user.infrastructure.NewSamlUser;
import com.dravanix.user.domain.user.infrastructure.UserDataPort;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * New accounts from SAML: a first login through the IdP stand-in, and the user data port that
 * creates SAML accounts with the default SAML groups.
 */
class SamlNewUserTest extends IntegrationTest {

    private static final String SP = "http://localhost:8080";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private UserDataPort userDataPort;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @BeforeEach
    void switchOnSamlWithGroupMapping() {
        // With group mapping on, the groups attribute of the response decides the new account's
        // groups.
        configManager.saveValue("dravanix.saml.enabled", true);
        configManager.saveValue("dravanix.saml.groups.map.context", true);
    }

    @AfterEach
    void switchOff() {
        configManager.saveValue("dravanix.saml.enabled", false);
        configManager.saveValue("dravanix.saml.groups.map.context", false);
    }

    @Test
    void aFirstLoginCreatesTheUserWithTheMappedGroupsAndOpensASession() throws Exception {
        // The first 8 characters of a random UUID make the username and address new on every run,
        // so the login has to create the account rather than find one.
        String name = "grace.saml." + UUID.randomUUID().toString().substring(0, 8);
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        String response = SamlIdpStandIn.withDefaultKey().response(name + "@example.org",
                Map.of("email", List.of(name + "@example.org"), "username", List.of(name),
                        "lastName", List.of("Hopper"), "groups", List.of("GROUP_EMPLOYEE", "NO_SUCH_GROUP")),
                SP + "/saml/metadata", SP + "/saml/SSO", null);

        // The security context read from the request's session shows that a session was opened.
        MvcResult result = mvc.perform(post("https://localhost/saml/SSO").param("SAMLResponse", response))
                .andExpect(status().is3xxRedirection()).andReturn();

        var securityContext = (SecurityContext) result.getRequest().getSession().getAttribute("SPRING_SECURITY_CONTEXT");
        assertThat(securityContext.getAuthentication().getPrincipal()).isInstanceOfSatisfying(UserPrincipal.class,
                principal -> assertThat(principal.getEmail()).isEqualTo(name + "@example.org"));
        // Group membership is read inside a transaction so the account's groups can be loaded.
        transactionTemplate.executeWithoutResult(_ -> {
            User account = (User) userRepository.findByUsername(name);
            assertThat(account.isSamlUser()).isTrue();
            assertThat(account.getLastName()).isEqualTo("Hopper");
            assertThat(account.getGroups()).extracting(group -> group.getName()).containsExactly("GROUP_EMPLOYEE");
        });
    }

    @Test
    void thePortCreatesSamlAccountsInTheDefaultGroupsAndMatchesExternalIdsExactly() {
        // The random suffix keeps the username, address and external ID unique across runs.
        String name = "linus.saml." + UUID.randomUUID().toString().substring(0, 8);
        String externalId = "Ext-" + name;
        var created = userDataPort.createSamlUser(new NewSamlUser(name, name + "@example.org", externalId,
                "Linus", "T", true));

        assertThat(created.username()).isEqualTo(name);
        assertThat(userDataPort.findByEmail(name + "@example.org")).hasValueSatisfying(data ->
                assertThat(data.uuid()).isEqualTo(created.uuid()));
        // Exact case finds exactly the one account just created.
        assertThat(userDataPort.findAllByCaseSensitiveExternalId(externalId)).extracting(data -> data.uuid())
                .containsExactly(created.uuid());
        // Upper-casing the ID, for example "Ext-linus…" to "EXT-LINUS…", finds nothing.
        assertThat(userDataPort.findAllByCaseSensitiveExternalId(externalId.toUpperCase())).isEmpty();
        transactionTemplate.executeWithoutResult(_ -> {
            User account = (User) userRepository.findByUuid(created.uuid());
            assertThat(account.isSamlUser()).isTrue();
            // Accounts created through the port join only GROUP_GUEST; the groups from the login
            // test play no part here.
            assertThat(account.getGroups()).extracting(group -> group.getName()).containsExactly("GROUP_GUEST");
        });
    }
}
