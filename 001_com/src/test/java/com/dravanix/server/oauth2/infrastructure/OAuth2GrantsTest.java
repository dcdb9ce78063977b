/*
 * Exercises the server's OAuth2 pieces through the application context. JWTs built by accessToken,
 * signed either with the server's JWK source or with a foreign key, go through
 * ChainedAuthenticationManager. storeAuthorization registers a client through CustomerClients and
 * saves a code-flow authorization, which the tests then read back, refresh or end. The code flow
 * and the client-credentials grant run through MockMvc against the real authorize and token
 * endpoints. Users come from storeUser and are disabled by disable, each in its own committed
 * transaction, and the client field lets the after-each step remove the registered client.
 */
package com.dravanix.server.oauth2.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.Employees;
import com.dravanix.IntegrationTest;
import com.dravanix.server.authentication.IAuthenticationRetriever;
import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.authentication.manager.ChainedAuthenticationManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2RefreshTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The OAuth2 grants through the real beans: an access token signed by the server turns into its
 * local user with only the roles that user holds (and names the user of a request that carries
 * it), a disabled user's or a foreign token is refused; a stored authorization keeps the slim
 * principal and the sealed credentials, and goes with its client; the code flow's tokens refresh,
 * and a replayed code is refused; a refresh grant of an account
 * that was disabled since is refused and ends the authorization; a customer client gets a token at
 * the token endpoint with its secret, and that token traces back to it.
 */
class OAuth2GrantsTest extends IntegrationTest {

    /**
     * The plain password of every stored user; storeAuthorization also puts it in as the login's
     * credentials so a test can show that it is not kept.
     */
    private static final String PASSWORD = "OAuth2-Secret!pass1";

    @Autowired
    private ChainedAuthenticationManager chainedAuthenticationManager;
    @Autowired
    private IAuthenticationRetriever authenticationRetriever;
    @Autowired
    private JWKSource<SecurityContext> jwkSource;
    @Autowired
    private LoadConfigService loadConfigService;
    @Autowired
    private OAuth2AuthorizationService authorizationService;
    @Autowired
    private RegisteredClientRepository registeredClientRepository;
    @Autowired
    private CustomerClients customerClients;
    @Autowired
    private RefreshGrantAccountCheck refreshGrantAccountCheck;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private CustomerClientPort customerClientPort;
    @Autowired
    private WebApplicationContext context;

    /**
     * Set by storeAuthorization and used by the tests and by unbindRequestAndRemoveClient to reach
     * and remove the registration.
     */
    private RegisteredClient client;

    @BeforeEach
    void bindRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/2/user");
        request.setRemoteAddr("198.51.100.9");
        // Binds a request from the documentation address range to the thread, for code that reads
        // the current request during authentication.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void unbindRequestAndRemoveClient() {
        RequestContextHolder.resetRequestAttributes();
        // The removal is skipped while no client has been stored.
        if (client != null) {
            customerClients.remove(client.getId());
        }
    }

    @Test
    void aBearerTokenOfTheServerBecomesItsUserWithTheRolesTheyHold() {
        User user = storeUser();
        // Signed with the server's own keys through the JWK source, so the token passes the
        // signature check and only the user lookup decides the outcome.
        String token = accessToken(new NimbusJwtEncoder(jwkSource), user.getUsername());

        // The bearer token is expected to become an Oauth2UserAuthenticationToken whose principal
        // wraps the stored User.
        Authentication result = chainedAuthenticationManager.authenticate(new BearerTokenAuthenticationToken(token));

        assertThat(result).isInstanceOfSatisfying(Oauth2UserAuthenticationToken.class, bearer ->
                assertThat(((User) bearer.getPrincipal().getUserDetails()).getUuid()).isEqualTo(user.getUuid()));
        // the token grants UI_USER and ADMIN; the employee holds only the first
        assertThat(result.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly("ROLE_UI_USER");

        // A separate request carrying the same token in its Authorization header; the retriever
        // resolves the user's UUID from the request it is given.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/2/user");
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        assertThat(authenticationRetriever.retrieveAuthenticatedUserUuid(request)).contains(user.getUuid());
    }

    @Test
    void aDisabledUsersTokenAndAForeignTokenAreRefused() throws Exception {
        User user = storeUser();
        String token = accessToken(new NimbusJwtEncoder(jwkSource), user.getUsername());
        // A fresh 2048-bit RSA pair unknown to the server; the foreign token carries the same
        // claims as the valid one, so only its signature differs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair foreignKey = generator.generateKeyPair();
        String foreignToken = accessToken(NimbusJwtEncoder.withKeyPair(
                (RSAPublicKey) foreignKey.getPublic(), (RSAPrivateKey) foreignKey.getPrivate()).build(), user.getUsername());

        // The signature failure surfaces as an AuthenticationServiceException wrapping
        // InvalidBearerTokenException.
        assertThatThrownBy(() -> chainedAuthenticationManager.authenticate(new BearerTokenAuthenticationToken(foreignToken)))
                .isInstanceOf(AuthenticationServiceException.class)
                .hasCauseInstanceOf(InvalidBearerTokenException.class);

        // The same correctly signed token is refused once the account is disabled, with
        // DisabledException at the bottom of the cause chain, so a valid signature alone does not
        // let a disabled user in.
        disable(user);
        assertThatThrownBy(() -> chainedAuthenticationManager.authenticate(new BearerTokenAuthenticationToken(token)))
                .isInstanceOf(AuthenticationServiceException.class)
                .hasCauseInstanceOf(InvalidBearerTokenException.class)
                .hasRootCauseInstanceOf(DisabledException.class);
    }

    @Test
    void anAuthorizationKeepsTheSlimPrincipalAndSealedCredentialsAndGoesWithItsClient() {
        User user = storeUser();
        // Saved with the full login, including the password and the request details.
        OAuth2Authorization authorization = storeAuthorization(user);

        // Read back through the access token value rather than the authorization id.
        OAuth2Authorization stored = authorizationService.findByToken(
                authorization.getAccessToken().getToken().getTokenValue(), OAuth2TokenType.ACCESS_TOKEN);

        // The login sits under the Principal class name, the attribute key the Spring
        // authorization server uses for the resource owner's authentication.
        Authentication login = stored.getAttribute(Principal.class.getName());
        assertThat(login.getPrincipal()).isInstanceOfSatisfying(UserPrincipal.class, principal -> {
            assertThat(principal.getUserUuid()).isEqualTo(user.getUuid());
            assertThat(principal.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly("ROLE_UI_USER");
        });
        // The stored copy has dropped the password and the request details that storeAuthorization
        // put in.
        assertThat(login.getCredentials()).isNull();
        assertThat(login.getDetails()).isNull();
        // The authorization records a fingerprint of the user's credentials, and it must equal the
        // one the User computes now.
        assertThat((String) stored.getAttribute(GrantCredentials.FINGERPRINT_ATTRIBUTE))
                .isEqualTo(user.credentialsFingerprint().orElseThrow());

        // Removing the client through CustomerClients deletes both its authorizations and its
        // registration.
        customerClients.remove(client.getId());
        assertThat(authorizationService.findById(authorization.getId())).isNull();
        assertThat(registeredClientRepository.findById(client.getId())).isNull();
    }

    @Test
    void aRefreshGrantAfterTheAccountWasDisabledIsRefusedAndEndsTheAuthorization() {
        User user = storeUser();
        OAuth2Authorization authorization = storeAuthorization(user);
        // The refresh token value is the handle both for the grant and for the lookup after the
        // refusal.
        String refreshToken = authorization.getRefreshToken().getToken().getTokenValue();
        // A refresh grant from the client authenticated by basic secret, with no credentials held
        // in the client token, no requested scopes and no extra parameters.
        OAuth2RefreshTokenAuthenticationToken grant = new OAuth2RefreshTokenAuthenticationToken(refreshToken,
                new OAuth2ClientAuthenticationToken(client, ClientAuthenticationMethod.CLIENT_SECRET_BASIC, null),
                Set.of(), Map.of());

        // a live account: passed on to the provider that issues the new tokens
        assertThat(refreshGrantAccountCheck.authenticate(grant)).isNull();

        // After the account is disabled, the same grant fails with invalid_grant.
        disable(user);
        assertThatThrownBy(() -> refreshGrantAccountCheck.authenticate(grant))
                .isInstanceOfSatisfying(OAuth2AuthenticationException.class,
                        e -> assertThat(e.getError().getErrorCode()).isEqualTo(OAuth2ErrorCodes.INVALID_GRANT));
        // The refusal also deletes the authorization, so the refresh token cannot be tried again.
        assertThat(authorizationService.findByToken(refreshToken, OAuth2TokenType.REFRESH_TOKEN)).isNull();
    }

    @Test
    void theCodeFlowGivesAnAccessTokenForTheIssuerAndAnIdTokenOfTheUser() throws Exception {
        User user = storeUser();
        // Called here for the client it registers; the saved authorization it returns is not used
        // further.
        storeAuthorization(user);
        // the stored tokens keep their issue time in whole seconds: one issued in the second the
        // account was enabled would count as older than the account and be refused on refresh
        Thread.sleep(1000);
        // MockMvc over the full web context with the Spring Security filter chain, so the real
        // authorize and token endpoints handle the requests.
        MockMvc mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // The principal carries ROLE_OAUTH2_USER as well as ROLE_UI_USER and is put into the
        // request as already logged in.
        UserPrincipal principal = new UserPrincipal(user.getUuid(), user.getUsername(), user.getEmail(),
                List.of("ROLE_UI_USER", "ROLE_OAUTH2_USER"), true, user.getSessionRevision());
        // PKCE pair: the verifier is two UUIDs joined by a hyphen, 73 characters, which is within
        // the 43 to 128 the standard allows. The S256 challenge is the unpadded base64url SHA-256
        // of the verifier's ASCII bytes, so its 32 bytes give 43 characters.
        String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));

        // the endpoint reads its parameters from the query string
        String authorize = UriComponentsBuilder.fromUriString("https://localhost/oauth2/authorize")
                .queryParam("response_type", "code").queryParam("client_id", client.getClientId())
                .queryParam("redirect_uri", "https://client.example.org/callback").queryParam("scope", "openid")
                .queryParam("state", "state-1").queryParam("code_challenge", challenge)
                .queryParam("code_challenge_method", "S256").build().toUriString();
        // The authorization endpoint answers with a redirect to the callback, carrying the code as
        // a query parameter.
        String redirect = mockMvc.perform(get(authorize)
                        .with(authentication(UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()))))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        // Takes the code from the redirect URL's query.
        String code = UriComponentsBuilder.fromUriString(redirect).build().getQueryParams().getFirst("code");
        // Redeems the code with the client's plain secret over basic auth, the same redirect URI
        // and the verifier, which must match the challenge sent with the authorization request.
        String response = mockMvc.perform(post("https://localhost/oauth2/token")
                        .with(httpBasic(client.getClientId(), "client-secret"))
                        .param("grant_type", "authorization_code").param("code", code)
                        .param("redirect_uri", "https://client.example.org/callback").param("code_verifier", verifier))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();

        JsonNode tokens = JsonMapper.builder().build().readTree(response);
        SignedJWT accessToken = SignedJWT.parse(tokens.path("access_token").asString());
        // The access token is a JWT typed at+jwt whose only audience is the configured base URL,
        // and the ID token's subject is the username.
        assertThat(accessToken.getHeader().getType().toString()).isEqualTo("at+jwt");
        assertThat(accessToken.getJWTClaimsSet().getAudience()).containsExactly(loadConfigService.loadValueString("dravanix.base.url"));
        assertThat(SignedJWT.parse(tokens.path("id_token").asString()).getJWTClaimsSet().getSubject()).isEqualTo(user.getUsername());

        // the stored authorization reads back: a refresh gives new tokens, a replayed code is refused
        String refreshed = mockMvc.perform(post("https://localhost/oauth2/token")
                        .with(httpBasic(client.getClientId(), "client-secret"))
                        .param("grant_type", "refresh_token").param("refresh_token", tokens.path("refresh_token").asString()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The refreshed access token must be present and differ from the first one.
        assertThat(JsonMapper.builder().build().readTree(refreshed).path("access_token").asString())
                .isNotBlank().isNotEqualTo(tokens.path("access_token").asString());
        // Using the already redeemed code a second time is refused with 400.
        mockMvc.perform(post("https://localhost/oauth2/token")
                        .with(httpBasic(client.getClientId(), "client-secret"))
                        .param("grant_type", "authorization_code").param("code", code)
                        .param("redirect_uri", "https://client.example.org/callback").param("code_verifier", verifier))
                .andExpect(status().isBadRequest());
    }

    @Test
    void aCustomerClientGetsATokenWithItsSecretThatTracesBackToIt() throws Exception {
        // A random client id so repeated runs do not clash; the registration id is a separate
        // random UUID, and the client is allowed the api scope.
        String clientId = "customer-" + UUID.randomUUID().toString().substring(0, 8);
        CustomerClient customerClient = new CustomerClient(UUID.randomUUID().toString(), clientId, "Customer client",
                Set.of("api"), Instant.now());
        // Registers the client with its plain secret; find then has to return an equal record.
        customerClientPort.registerOrReplace(customerClient, "customer-secret");
        assertThat(customerClientPort.find(customerClient.registrationId())).contains(customerClient);

        // A client-credentials grant at the token endpoint with the customer's id and secret,
        // asking for the api scope.
        String response = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build()
                .perform(post("https://localhost/oauth2/token")
                        .with(httpBasic(clientId, "customer-secret"))
                        .param("grant_type", "client_credentials")
                        .param("scope", "api"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        String token = JsonMapper.builder().build().readTree(response).path("access_token").asString();

        // The issued token maps back to the customer's client id.
        assertThat(customerClientPort.findClientIdIssuedTo(token)).contains(clientId);
        // a user's token names the server, not the user, as its audience
        assertThat(customerClientPort.findClientIdIssuedTo(accessToken(new NimbusJwtEncoder(jwkSource), "someone"))).isEmpty();

        // After removal by registration id, nothing is found under it.
        customerClientPort.remove(customerClient.registrationId());
        assertThat(customerClientPort.find(customerClient.registrationId())).isEmpty();
    }

    private String accessToken(JwtEncoder encoder, String username) {
        // The configured base URL serves as both the issuer and the only audience, matching what
        // the code-flow test expects of the server's own access tokens.
        String issuer = loadConfigService.loadValueString("dravanix.base.url");
        Instant now = Instant.now();
        // The user is the subject, alongside a fixed client_id, the scope string UI_USER ADMIN, a
        // random id and a five-minute life from now.
        JwtClaimsSet claims = JwtClaimsSet.builder()
                .issuer(issuer)
                .audience(List.of(issuer))
                .subject(username)
                .claim("client_id", "oauth2-test-client")
                .claim("scope", "UI_USER ADMIN")
                .id(UUID.randomUUID().toString())
                .issuedAt(now)
                .expiresAt(now.plus(5, ChronoUnit.MINUTES))
                .build();
        // RS256 with type at+jwt; the encoder passed in decides the signing key, either the
        // server's or the foreign one.
        JwsHeader header = JwsHeader.with(SignatureAlgorithm.RS256).type("at+jwt").build();
        return encoder.encode(JwtEncoderParameters.from(header, claims)).getTokenValue();
    }

    /**
     * A code-flow authorization of the user for a newly registered client, with the login as the
     * authorization server leaves it (password and request details included).
     */
    private OAuth2Authorization storeAuthorization(User user) {
        // Random id and client id on each call. The secret is stored encoded while the code-flow
        // test sends the plain client-secret, and the client gets the authorization-code and
        // refresh grants, one callback and the openid scope.
        client = RegisteredClient.withId(UUID.randomUUID().toString())
                .clientId("oauth2-test-" + UUID.randomUUID().toString().substring(0, 8))
                .clientName("OAuth2 test client")
                .clientSecret(passwordEncoder.encode("client-secret"))
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
                .redirectUri("https://client.example.org/callback")
                .scope("openid")
                .build();
        // Stored through CustomerClients, which the after-each step and the removal test also go
        // through.
        customerClients.save(client);

        // The login as the server would hold it: a principal with ROLE_UI_USER only, PASSWORD as
        // credentials, and web details with the bound request's address. The slim-principal test
        // checks that these credentials and details are dropped on save.
        UserPrincipal principal = new UserPrincipal(user.getUuid(), user.getUsername(), user.getEmail(),
                List.of("ROLE_UI_USER"), true, user.getSessionRevision());
        UsernamePasswordAuthenticationToken login =
                UsernamePasswordAuthenticationToken.authenticated(principal, PASSWORD, principal.getAuthorities());
        login.setDetails(new WebAuthenticationDetails("198.51.100.9", null));
        // issued in the next whole second: the table keeps whole seconds, and the account was
        // enabled just now
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
        OAuth2Authorization authorization = OAuth2Authorization.withRegisteredClient(client)
                .principalName(user.getUsername())
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .authorizedScopes(Set.of("openid"))
                .attribute(Principal.class.getName(), login)
                .token(new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "at-" + UUID.randomUUID(),
                        now, now.plus(5, ChronoUnit.MINUTES), Set.of("openid")))
                .refreshToken(new OAuth2RefreshToken("rt-" + UUID.randomUUID(), now, now.plus(1, ChronoUnit.HOURS)))
                .build();
        // Saved through the OAuth2AuthorizationService, which the tests then query by token value
        // or by id.
        authorizationService.save(authorization);
        return authorization;
    }

    private User storeUser() {
        // A stored employee with PASSWORD as password, created through the transaction template;
        // the first test expects it to hold ROLE_UI_USER only.
        return Employees.stored("oauth2", PASSWORD, transactionTemplate, userRepository, userGroupRepository, passwordEncoder);
    }

    private void disable(User user) {
        // Runs in its own transaction, committed when the callback returns, so the next
        // authentication or grant reads the disabled state.
        transactionTemplate.executeWithoutResult(_ -> {
            // Reloads the user by UUID so the change goes to the stored row rather than to the
            // copy the test holds.
            User stored = (User) userRepository.findByUuid(user.getUuid());
            stored.setEnabled(false);
            userRepository.save(stored);
        });
    }
}
