/*
 * Tests SAML 2 single sign-on through MockMvc with Spring Security applied. Responses are signed
 * by SamlIdpStandIn and posted to /saml/SSO. Each test enables SAML in the configuration first and
 * disables it afterwards, because the chain serves SAML only while it is on. The first test
 * follows the login redirects by hand, carrying one session through both hops, and inflates the
 * AuthnRequest to inspect it. The others post a signed SAMLResponse and check either the stored
 * session and account, or the redirect to the error page.
 */
package com.dravanix.security.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.stubs.saml.SamlIdpStandIn;
import com.dravanix.stubs.saml.SamlXml;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * SAML 2 single sign-on through the SAML filter chain against the IdP stand-in of stubs/: the SP
 * metadata, the AuthnRequest redirect, and the IdP's signed response posted to /saml/SSO.
 */
class SamlLoginTest extends IntegrationTest {

    private static final String SP = "http://localhost:8080";
    /** The chain sends plain HTTP requests to HTTPS. */
    private static final String HTTPS = "https://localhost";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Rebuilt before each test, so no session survives between tests.
     */
    private MockMvc mvc;

    @BeforeEach
    void switchOnSaml() {
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        configManager.saveValue("dravanix.saml.enabled", true);
    }

    @AfterEach
    void switchOffSaml() {
        configManager.saveValue("dravanix.saml.enabled", false);
    }

    @Test
    void theMetadataNamesTheEndpointsAndTheLoginRedirectsToTheIdp() throws Exception {
        // The metadata must name the entity ID and the assertion consumer URL under the SP base,
        // not under the HTTPS host the request used.
        String metadata = mvc.perform(get(HTTPS + "/saml/metadata")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        assertThat(metadata).contains("entityID=\"" + SP + "/saml/metadata\"", "Location=\"" + SP + "/saml/SSO\"");

        MockHttpSession session = new MockHttpSession();
        // /saml/login answers with a redirect to a path, which the next request follows with the
        // same session.
        String saml2Login = mvc.perform(get(HTTPS + "/saml/login").session(session))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        // The path is prefixed with the HTTPS host. The second redirect leaves the application for
        // the identity provider.
        String idp = mvc.perform(get(HTTPS + saml2Login).session(session))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();

        assertThat(idp).startsWith("http://127.0.0.1:8080/saml-idp-stand-in/sso?SAMLRequest=");
        // The SAMLRequest value lies between "SAMLRequest=" and the next "&". It is URL-decoded,
        // then base64-decoded and inflated, because the redirect carries it deflated.
        String samlRequest = URLDecoder.decode(StringUtils.substringBetween(idp, "SAMLRequest=", "&"), StandardCharsets.UTF_8);
        // ForceAuthn="true" means the identity provider is asked to authenticate the user again
        // even if it already has a session.
        assertThat(SamlXml.inflateBase64(samlRequest)).contains("AuthnRequest", "ForceAuthn=\"true\"",
                "AssertionConsumerServiceURL=\"" + SP + "/saml/SSO\"");
    }

    @Test
    void aResponseSignedByTheIdpLogsTheUserIn() throws Exception {
        // Arguments: the subject, the attributes, the audience (the SP metadata URL), and the
        // destination /saml/SSO. The final argument is null.
        String response = SamlIdpStandIn.withDefaultKey().response("ada.saml@example.org",
                Map.of("email", List.of("ada.saml@example.org"), "username", List.of("ada.saml"), "firstName", List.of("Ada")),
                SP + "/saml/metadata", SP + "/saml/SSO", null);

        // Posted without a prior session. The chain opens one and stores the security context in
        // it.
        MvcResult result = mvc.perform(post(HTTPS + "/saml/SSO").param("SAMLResponse", response))
                .andExpect(status().is3xxRedirection()).andReturn();

        // A failed SAML login would redirect to a URL containing saml2error, as the last test
        // shows.
        assertThat(result.getResponse().getRedirectedUrl()).doesNotContain("saml2error");
        SecurityContext securityContext = (SecurityContext) result.getRequest().getSession().getAttribute("SPRING_SECURITY_CONTEXT");
        assertThat(securityContext.getAuthentication().getPrincipal()).isInstanceOfSatisfying(UserPrincipal.class,
                principal -> assertThat(principal.getEmail()).isEqualTo("ada.saml@example.org"));
        // Read inside a transaction so the loaded account can be inspected before the persistence
        // session closes.
        User account = transactionTemplate.execute(_ -> (User) userRepository.findByUsername("ada.saml"));
        assertThat(account.isSamlUser()).isTrue();
        assertThat(account.getFirstName()).isEqualTo("Ada");
    }

    @Test
    void aResponseSignedByAnotherKeyOrForAnotherAudienceIsRefused() throws Exception {
        var attributes = Map.of("email", List.of("mallory.saml@example.org"));
        // This response is signed by a key the service provider does not trust.
        String forged = SamlIdpStandIn.withUntrustedKey().response("mallory.saml@example.org", attributes,
                SP + "/saml/metadata", SP + "/saml/SSO", null);
        // This response is signed by the trusted key but names a different audience.
        String elsewhere = SamlIdpStandIn.withDefaultKey().response("mallory.saml@example.org", attributes,
                "https://other.example.org/saml/metadata", SP + "/saml/SSO", null);

        // Both refusals end in the same redirect, /login?saml2error=true.
        for (String response : List.of(forged, elsewhere)) {
            MvcResult result = mvc.perform(post(HTTPS + "/saml/SSO").param("SAMLResponse", response))
                    .andExpect(status().is3xxRedirection()).andReturn();
            assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("/login?saml2error=true");
        }
        // Neither refused response may leave an account behind.
        assertThat(userRepository.findByAddress("mallory.saml@example.org")).isNull();
    }
}
