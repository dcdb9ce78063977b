/*
 * Exercises the captcha paths of the running server. The Kaptcha servlet is fetched over real HTTP
 * for its image and session cookie, and is then called directly to read the drawn text from the
 * session. An ALTCHA challenge from the server is solved with the ALTCHA library, and the
 * service's verify is called with a wrong answer, the right one, a replay and a string that cannot
 * be parsed. The login check is driven through the captcha manager's failure counter, and the REST
 * flow reads the expected text from the Hazelcast map the manager writes to. login and payload
 * build the inputs that the checker and verify expect.
 */
package com.dravanix.server.manager.captcha;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.assertThatNoException;

import com.dravanix.IntegrationTest;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.exception.aborting.CaptchaAuthenticationException;
import com.dravanix.server.authentication.pre.CaptchaAuthenticationChecker;
import com.dravanix.server.manager.captcha.altcha.AltchaCaptchaService;
import com.google.code.kaptcha.servlet.KaptchaServlet;
import com.hazelcast.core.HazelcastInstance;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.altcha.altcha.Altcha;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The Kaptcha image at /kaptcha.jpg, the ALTCHA challenge and its verification, the captcha
 * that a login needs once the configured number of failures is reached (provider: kaptcha, the
 * default), and the REST clients' captcha at /api/2/auth/captcha.
 */
class CaptchaTest extends IntegrationTest {

    /**
     * Builds and parses the ALTCHA JSON; a default mapper is enough for these plain objects.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    @LocalServerPort
    private int port;

    /**
     * Gives access to the very servlet instance the server registered, so the second half of the
     * first test can call it without HTTP.
     */
    @Autowired
    private ServletRegistrationBean<KaptchaServlet> kaptchaServlet;

    @Autowired
    private AltchaCaptchaService altchaCaptchaService;

    @Autowired
    private ICaptchaManager captchaManager;

    @Autowired
    private CaptchaAuthenticationChecker captchaAuthenticationChecker;

    /**
     * Used only to read the captcha text the manager stored for a user, since the REST flow never
     * returns it.
     */
    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Test
    void theKaptchaServletAnswersAJpegAndKeepsTheTextInTheSession() throws Exception {
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/kaptcha.jpg")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.headers().firstValue("Content-Type")).hasValueSatisfying(type -> assertThat(type).startsWith("image/jpeg"));
        // a JPEG starts with the SOI marker
        assertThat(response.body()).startsWith((byte) 0xFF, (byte) 0xD8);
        // The SESSION cookie shows that the servlet opened a session to keep the drawn text.
        assertThat(response.headers().allValues("Set-Cookie")).anySatisfy(cookie -> assertThat(cookie).startsWith("SESSION="));

        // the same servlet instance, initialised by the request above, keeps the drawn text in the session
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/kaptcha.jpg");
        kaptchaServlet.getServlet().service(request, new MockHttpServletResponse());
        // The drawn text is expected to have exactly 8 characters.
        assertThat((String) request.getSession().getAttribute("KAPTCHA_SESSION_KEY")).hasSize(8);
    }

    @Test
    void aSolvedAltchaChallengeVerifiesOnceAndAWrongAnswerIsRefused() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/2/captcha/challenge")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.headers().firstValue("Cache-Control")).hasValue("no-store");
        JsonNode challenge = JSON.readTree(response.body());
        // The challenge JSON carries the algorithm, challenge, salt, maxnumber and signature;
        // solveChallenge searches numbers from 0 up to maxnumber until the hash matches.
        Altcha.Algorithm algorithm = Altcha.Algorithm.fromString(challenge.get("algorithm").asString());
        Altcha.Solution solution = Altcha.solveChallenge(challenge.get("challenge").asString(),
                challenge.get("salt").asString(), algorithm, challenge.get("maxnumber").asLong(), 0);
        assertThat(solution).isNotNull();

        // The wrong answer comes first and must not use up the challenge, because the right answer
        // on the next line is still accepted.
        assertThat(altchaCaptchaService.verify(payload(challenge, solution.number + 1L))).isFalse();
        assertThat(altchaCaptchaService.verify(payload(challenge, solution.number))).isTrue();
        // a replayed answer finds its challenge used
        assertThat(altchaCaptchaService.verify(payload(challenge, solution.number))).isFalse();
        // Input that is not Base64 JSON makes verify return false instead of throwing.
        assertThat(altchaCaptchaService.verify("not base64 json")).isFalse();
    }

    @Test
    void aLoginNeedsTheRightCaptchaOnceTheFailuresReachTheMaximum() {
        // A random address keeps this user's failure count apart from other tests and runs.
        String user = "captcha-" + UUID.randomUUID() + "@example.org";
        // A new user has no failures, so the check passes with no captcha given and none drawn.
        assertThatNoException().isThrownBy(() -> captchaAuthenticationChecker.checkAuthentication(login(user, null, null)));

        // dravanix.captcha.max.auth.failures defaults to 3
        for (int failure = 0; failure < 3; failure++) {
            captchaManager.registerFailedAuthentication(user);
        }
        assertThat(captchaManager.isCaptchaRequired(user)).isTrue();

        // With the captcha required, a missing answer is refused even though a text was drawn.
        assertThatThrownBy(() -> captchaAuthenticationChecker.checkAuthentication(login(user, null, "ABCDEFGH")))
                .isInstanceOf(CaptchaAuthenticationException.class);
        assertThatThrownBy(() -> captchaAuthenticationChecker.checkAuthentication(login(user, "WRONGONE", "ABCDEFGH")))
                .isInstanceOf(CaptchaAuthenticationException.class);
        // Given and drawn texts are equal, so the check passes.
        assertThatNoException().isThrownBy(() -> captchaAuthenticationChecker.checkAuthentication(login(user, "ABCDEFGH", "ABCDEFGH")));

        // A successful login resets the count, so the captcha is no longer required.
        captchaManager.registerSuccessfulAuthentication(user);
        assertThat(captchaManager.isCaptchaRequired(user)).isFalse();
    }

    @Test
    void aRestClientGetsTheCaptchaAtTheLoginsPathAndAnswersIt() throws Exception {
        String user = "rest-captcha-" + UUID.randomUUID() + "@example.org";
        String captcha = "http://localhost:" + port + "/api/2/auth/captcha";
        HttpClient http = HttpClient.newHttpClient();
        for (int failure = 0; failure < 3; failure++) {
            captchaManager.registerFailedAuthentication(user);
        }

        HttpResponse<byte[]> image = http.send(HttpRequest.newBuilder(URI.create(captcha + "?username=" + user)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(image.statusCode()).isEqualTo(200);
        assertThat(image.body()).startsWith((byte) 0xFF, (byte) 0xD8);
        // one answer per challenge: a wrong one is refused and the next needs a new image
        assertThat(http.send(answer(captcha, user, "WRONGONE"), HttpResponse.BodyHandlers.discarding()).statusCode()).isEqualTo(400);
        // Fetching the image again draws new text and replaces the value stored for this user in
        // the map.
        http.send(HttpRequest.newBuilder(URI.create(captcha + "?username=" + user)).build(), HttpResponse.BodyHandlers.discarding());
        // the text drawn, as the manager keeps it for the answer
        String text = hazelcastInstance.<String, String>getMap(CaptchaManagerImpl.CURRENT_CAPTCHAS_MAP_NAME).get(user);
        // The right answer gets 200, and afterwards the login check passes with no captcha at all.
        assertThat(http.send(answer(captcha, user, text), HttpResponse.BodyHandlers.discarding()).statusCode()).isEqualTo(200);

        assertThatNoException().isThrownBy(() -> captchaAuthenticationChecker.checkAuthentication(login(user, null, null)));
    }

    private static HttpRequest answer(String captcha, String user, String text) {
        // Sends the user and the answer as a form body, the same fields the GET puts in its query.
        return HttpRequest.newBuilder(URI.create(captcha)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + user + "&captcha=" + text)).build();
    }

    /**
     * Builds an unauthenticated login token whose details come from a mock request; givenCaptcha
     * becomes the j_captcha parameter and generatedCaptcha the drawn text in the session, and null
     * leaves either one out.
     */
    private static UsernamePasswordAuthenticationToken login(String user, String givenCaptcha, String generatedCaptcha) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        if (givenCaptcha != null) {
            request.setParameter("j_captcha", givenCaptcha);
        }
        if (generatedCaptcha != null) {
            request.getSession().setAttribute("KAPTCHA_SESSION_KEY", generatedCaptcha);
        }
        UsernamePasswordAuthenticationToken token = UsernamePasswordAuthenticationToken.unauthenticated(user, "secret");
        token.setDetails(new CustomWebAuthenticationDetails(request));
        return token;
    }

    /**
     * Rebuilds the payload that verify expects: the challenge's algorithm, challenge, salt and
     * signature with the chosen number, as JSON encoded in Base64.
     */
    private static String payload(JsonNode challenge, long number) {
        String json = JSON.createObjectNode()
                .put("algorithm", challenge.get("algorithm").asString())
                .put("challenge", challenge.get("challenge").asString())
                .put("number", number)
                .put("salt", challenge.get("salt").asString())
                .put("signature", challenge.get("signature").asString())
                .toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
