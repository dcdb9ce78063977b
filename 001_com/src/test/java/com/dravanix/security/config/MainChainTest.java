/*
 * Drives the running server on its random local port with java.net.http.HttpClient instead of
 * MockMvc, so the full security filter chain, headers and cookies are exercised as a browser or
 * REST client meets them. The client has no cookie handler, so each test copies the SESSION value
 * from Set-Cookie into a Cookie header by hand. The CSRF token is read from the anticsrfattr
 * response header and sent back as anticsrfparam. Each test stores its own user through
 * Employees.stored with the fixed PASSWORD.
 */
package com.dravanix.security.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.Employees;
import com.dravanix.IntegrationTest;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The main security chain as a browser and a REST client meet it over HTTP: the login page with
 * its CSRF token and headers, the form login and its refusal, the CSRF check, logout, the
 * Basic and JSON-body logins of REST clients on /api/2/auth, and the login dates they store.
 */
class MainChainTest extends IntegrationTest {

    /**
     * Password of every stored user; correct logins send it as is, and refused ones send "wrong"
     * or a prefixed variant.
     */
    private static final String PASSWORD = "Chain-Secret!pass1";

    @LocalServerPort
    private int port;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * One client per instance with no cookie store, so no cookie moves between requests unless a
     * test adds it.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void aBrowserLogsInByFormSendsItsCsrfTokenAndLogsOut() throws Exception {
        User user = storeUser();

        HttpResponse<String> loginPage = send(get("/login"));
        assertThat(loginPage.statusCode()).isEqualTo(200);
        assertThat(loginPage.body()).contains("secutransfer-configuration");
        assertThat(loginPage.headers().firstValue("Content-Security-Policy")).isPresent();
        assertThat(loginPage.headers().firstValue("X-Frame-Options")).hasValue("SAMEORIGIN");
        // the login page opens the session the login is kept in
        String pageSession = cookie(loginPage, "SESSION");

        HttpResponse<String> refused = send(formLogin(user.getUsername(), "wrong-" + PASSWORD));
        assertThat(refused.statusCode()).isEqualTo(302);
        assertThat(refused.headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/login?errCode=1"));

        // From here on the SESSION read from this answer replaces pageSession, because a login
        // gives the session a new id.
        HttpResponse<String> loggedIn = send(formLogin(user.getUsername(), PASSWORD).header("Cookie", pageSession));
        assertThat(loggedIn.statusCode()).isEqualTo(302);
        String session = cookie(loggedIn, "SESSION");
        String token = loggedIn.headers().firstValue("anticsrfattr").orElseThrow();
        assertThat(send(get("/api/2/license").header("Cookie", session)).statusCode()).isEqualTo(200);

        // a state-changing call counts only with the session's token
        String body = "{\"disclaimer\": {\"disclaimerHash\": \"none\", \"language\": \"en\"}}";
        assertThat(send(post("/api/2/disclaimer", body).header("Cookie", session)).statusCode()).isEqualTo(403);
        // Any status other than 403 passes: only the CSRF check is tested here, not whether the
        // disclaimer body is accepted.
        assertThat(send(post("/api/2/disclaimer", body).header("Cookie", session).header("anticsrfparam", token)).statusCode())
                .isNotEqualTo(403);

        // Sent as a browser would, asking for HTML; only the redirect Location is checked.
        HttpResponse<String> logout = send(HttpRequest.newBuilder(uri("/j_spring_security_logout"))
                .header("Accept", "text/html").header("Cookie", session));
        assertThat(logout.headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/logout"));
        // the ended session is nobody's: the API answers 401
        assertThat(send(get("/api/2/license").header("Cookie", session)).statusCode()).isEqualTo(401);
    }

    @Test
    void aRestClientLogsInByBasicAndARefusalSaysWhy() throws Exception {
        User user = storeUser();

        HttpResponse<String> answered = send(get("/api/2/license").header("Authorization", basic(user.getUsername(), PASSWORD)));
        assertThat(answered.statusCode()).isEqualTo(200);
        assertThat(answered.headers().firstValue("anticsrfattr")).isPresent();

        HttpResponse<String> refused = send(get("/api/2/license").header("Authorization", basic(user.getUsername(), "wrong")));
        assertThat(refused.statusCode()).isEqualTo(401);
        assertThat(refused.headers().firstValue("Authorization-Errors")).isPresent();

        // the REST login's own path names the page that sent the client to the login
        String session = cookie(send(HttpRequest.newBuilder(uri("/secumails/inbox")).header("Accept", "text/html")), "SESSION");
        HttpResponse<String> login = send(get("/api/2/auth").header("Cookie", session).header("Authorization", basic(user.getUsername(), PASSWORD)));
        assertThat(login.statusCode()).isEqualTo(200);
        assertThat(login.headers().firstValue("Redirect-Url")).hasValueSatisfying(url -> assertThat(url).contains("/secumails/inbox"));
        assertThat(login.headers().firstValue("anticsrfattr")).isPresent();
    }

    @Test
    void aRestClientLogsInByAJsonBodyAndItsFailuresCountTowardsTheCaptcha() throws Exception {
        User user = storeUser();

        HttpResponse<String> login = send(post("/api/2/auth", json(user.getUsername(), PASSWORD)));
        assertThat(login.statusCode()).isEqualTo(200);
        assertThat(send(get("/api/2/license").header("Cookie", cookie(login, "SESSION"))).statusCode()).isEqualTo(200);

        // dravanix.captcha.max.auth.failures defaults to 3: the third refusal asks for the captcha
        HttpResponse<String> refused = null;
        // refused keeps only the last answer, that of the third wrong try; the first two answers
        // are not checked.
        for (int failure = 0; failure < 3; failure++) {
            refused = send(post("/api/2/auth", json(user.getUsername(), "wrong")));
        }
        assertThat(refused.statusCode()).isEqualTo(401);
        assertThat(refused.headers().firstValue("Authorization-Errors")).hasValueSatisfying(e -> assertThat(e).contains("CAPTCHA_REQUIRED"));
    }

    @Test
    void eachLoginStoresItsDateAndKeepsTheOneBeforeAsTheLastLogin() throws Exception {
        User user = storeUser();

        for (int login = 0; login < 2; login++) {
            assertThat(send(get("/api/2/auth").header("Authorization", basic(user.getUsername(), PASSWORD))).statusCode()).isEqualTo(200);
        }

        // the second login moved the first one's date into the last login
        User stored = (User) userRepository.findByUuid(user.getUuid());
        // user is the object from before both logins, so its currentLoginDate is the value set
        // when it was stored; the last login now stored must be later than that.
        assertThat(stored.getLastLogin()).isGreaterThan(user.getCurrentLoginDate());
        assertThat(stored.getCurrentLoginDate()).isGreaterThanOrEqualTo(stored.getLastLogin());
    }

    @Test
    void aForeignOriginGetsNoCorsAllowance() throws Exception {
        HttpResponse<String> preflight = send(HttpRequest.newBuilder(uri("/api/2/license"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "https://foreign.example")
                .header("Access-Control-Request-Method", "GET"));
        assertThat(preflight.headers().firstValue("Access-Control-Allow-Origin")).isEmpty();
    }

    /**
     * URL-encodes both fields, so for example "Chain-Secret!pass1" is sent as
     * "Chain-Secret%21pass1".
     */
    private HttpRequest.Builder formLogin(String username, String password) {
        return HttpRequest.newBuilder(uri("/spring-authenticate"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                        + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)));
    }

    /**
     * GET builder whose Accept header names both JSON and HTML.
     */
    private HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(uri(path)).header("Accept", "application/json, text/html");
    }

    private HttpRequest.Builder post(String path, String json) {
        return HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    private URI uri(String path) {
        return URI.create("http://localhost:" + port + path);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Turns a Set-Cookie value such as "SESSION=abc; Path=/; HttpOnly" into "SESSION=abc", ready
     * for a Cookie header. Each matching cookie must have at least one attribute after a ';', and
     * orElseThrow fails the test when the response sets no such cookie.
     */
    private static String cookie(HttpResponse<?> response, String name) {
        // the last one: a login gives the session a new id
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "="))
                .map(c -> c.substring(0, c.indexOf(';'))).reduce((first, last) -> last).orElseThrow();
    }

    /**
     * Built by concatenation with no escaping, so the username and password must not contain
     * quotes or backslashes.
     */
    private static String json(String username, String password) {
        return "{\"username\": \"" + username + "\", \"password\": \"" + password + "\"}";
    }

    /**
     * Encodes "username:password" as UTF-8 in Base64; for example "a:b" becomes "Basic YTpi".
     */
    private static String basic(String username, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores a user with the prefix "chain" and PASSWORD, using the test's transaction template,
     * repositories and encoder.
     */
    private User storeUser() {
        return Employees.stored("chain", PASSWORD, transactionTemplate, userRepository, userGroupRepository, passwordEncoder);
    }
}
