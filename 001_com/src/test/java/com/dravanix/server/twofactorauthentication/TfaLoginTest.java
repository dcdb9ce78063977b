/*
 * Tests drive the two post-authentication checkers and the TFA login manager against a real
 * GreenMail SMTP server started through LocalSmtpServer. A mock login request is bound to the
 * thread, and its parameters are set later as the checkers need them. Each test switches
 * obligation flags in the configuration, and tearDown switches them back off. The SMS test follows
 * the code from queued mail to GreenMail, then submits a wrong code and a right one. The app test
 * checks the setup URI and the audit event written for a wrong code.
 */
package com.dravanix.server.twofactorauthentication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.IntegrationTest;
import com.dravanix.LocalSmtpServer;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dto.rest.TfaLoginSubmitREST;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.exception.post.AuthAppAuthenticationException;
import com.dravanix.server.authentication.exception.post.TfaSmsPhoneRegistrationException;
import com.dravanix.server.authentication.post.TfaAuthAppAuthenticationChecker;
import com.dravanix.server.authentication.post.TfaSmsPhoneRegistrationChecker;
import com.dravanix.server.manager.tfa.ITfaLoginManager;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.SendReliableEmailBean;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Two-factor login through the real beans: the SMS code goes as mail to the e-mail-to-SMS gateway (GreenMail in
 * this JVM), and the authenticator app is set up from the otpauth URI the login answers with.
 */
class TfaLoginTest extends IntegrationTest {

    @Autowired
    private TfaSmsPhoneRegistrationChecker tfaSmsPhoneRegistrationChecker;

    @Autowired
    private TfaAuthAppAuthenticationChecker tfaAuthAppAuthenticationChecker;

    @Autowired
    private ITfaLoginManager tfaLoginManager;

    @Autowired
    private TwoFactorAuthenticator twoFactorAuthenticator;

    @Autowired
    private IConfigManager configManager;

    @Autowired
    private IUserRepository userRepository;

    @Autowired
    private IUserGroupRepository userGroupRepository;

    @Autowired
    private SendReliableEmailBean sendReliableEmailBean;

    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    private GreenMail greenMail;

    private MockHttpServletRequest request;

    @BeforeEach
    void setUp() throws IOException {
        // Deletes queued notifications first, so doExecute in textedCode sends only the mails of
        // this test.
        emailNotificationRepository.deleteAll();
        greenMail = LocalSmtpServer.start(configManager);
        request = new MockHttpServletRequest("POST", "/spring-authenticate");
        // An address from the documentation range, fixed for the login request.
        request.setRemoteAddr("192.0.2.20");
        // The request object stays bound. Parameters set on it later, such as the phone or the app
        // code, are visible without binding it again.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void tearDown() {
        // Configuration values are stored, so each flag is turned back off or it would oblige
        // later tests.
        configManager.saveValue("dravanix.obligation.tfa.login", false);
        configManager.saveValue("dravanix.obligation.tfa.sms.selfservice.phone", false);
        configManager.saveValue("dravanix.obligation.tfa.app", false);
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
        greenMail.stop();
    }

    @Test
    void anSmsObligedUserIsHeldUntilTheTextedCodeIsGiven() {
        configManager.saveValue("dravanix.obligation.tfa.login", true);
        configManager.saveValue("dravanix.obligation.tfa.sms.selfservice.phone", true);
        User user = savedUser();

        // With no phone parameter yet, registration fails; the same call passes once
        // j_tfa_sms_phone is set.
        assertThatThrownBy(() -> tfaSmsPhoneRegistrationChecker.checkAuthentication(login(user)))
                .isInstanceOf(TfaSmsPhoneRegistrationException.class);
        request.setParameter("j_tfa_sms_phone", "030 12345678");
        assertThatCode(() -> tfaSmsPhoneRegistrationChecker.checkAuthentication(login(user))).doesNotThrowAnyException();
        // The local number "030 12345678" is stored in international form as "+493012345678".
        assertThat(userRepository.findById(user.getId()).orElseThrow().getPhone()).isEqualTo("+493012345678");

        // sendCode and submitCode work on the login in the security context, so it is set before
        // they are called.
        SecurityContextHolder.getContext().setAuthentication(login(user));
        MockHttpSession session = new MockHttpSession();
        assertThat(tfaLoginManager.sendCode(session).sentCount()).isEqualTo(1);
        assertThat(tfaLoginManager.getState(session).codeSent()).isTrue();
        String code = textedCode("+493012345678");

        MockHttpServletResponse wrongResponse = new MockHttpServletResponse();
        // A wrong code yields null, a 401 status and the failure name in the Authorization-Errors
        // header.
        assertThat(tfaLoginManager.submitCode(new TfaLoginSubmitREST(wrong(code), null), wrongResponse, session)).isNull();
        assertThat(wrongResponse.getStatus()).isEqualTo(401);
        assertThat(wrongResponse.getHeader("Authorization-Errors")).contains("TFA_SMS_AUTHORIZATION_FAILED");
        // Failures are counted per username, and this first wrong code makes the count 1.
        assertThat(twoFactorAuthenticator.getTfaAuthFailuresMap().get(user.getUsername())).isEqualTo(1);

        // The redirect target is given as an absolute URL; only its path "/secumails/outbox" is
        // returned.
        var passed = tfaLoginManager.submitCode(new TfaLoginSubmitREST(code, "https://host.example/secumails/outbox"),
                new MockHttpServletResponse(), session);
        assertThat(passed.redirectUrl()).isEqualTo("/secumails/outbox");
        // A passed check marks the session with the user's uuid.
        assertThat(session.getAttribute("sessionParamTfaLoginChecked")).isEqualTo(user.getUuid());
    }

    @Test
    void anAuthAppUserIsGivenTheSetupUriAndAWrongCodeIsAudited() {
        configManager.saveValue("dravanix.obligation.tfa.app", true);
        User user = savedUser();
        // Highest audit event id before the test, or 0 on an empty table because of COALESCE, so
        // the later query counts only the events this test wrote.
        long lastEventBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Map.of(), Long.class);

        // Without a code, the checker refuses and the error details carry the otpauth setup URI
        // with its secret.
        assertThatThrownBy(() -> tfaAuthAppAuthenticationChecker.checkAuthentication(login(user)))
                .isInstanceOfSatisfying(AuthAppAuthenticationException.class, e -> assertThat(
                        e.convertToErrorsEntry().details().get(AuthAppAuthenticationException.AUTH_APP_URI_HEADER_PARAMETER))
                        .startsWith("otpauth://totp/").contains("secret="));

        // The code is read through the authentication details, so the details are built from the
        // request after the parameter is set.
        request.setParameter("j_auth_app_code", "12345");
        var withWrongCode = login(user);
        withWrongCode.setDetails(new CustomWebAuthenticationDetails(request));
        assertThatThrownBy(() -> tfaAuthAppAuthenticationChecker.checkAuthentication(withWrongCode))
                .isInstanceOfSatisfying(AuthAppAuthenticationException.class, e -> assertThat(e.isIncorrectCode()).isTrue());

        // Exactly one TFA_FAILED event is expected since the recorded id, naming the method, the
        // reason and the user's email.
        List<Map<String, Object>> events = jdbcTemplate.queryForList(
                "SELECT * FROM AUDITEVENT WHERE ID > :id AND EVENTTYPE = 'TFA_FAILED'", Map.of("id", lastEventBefore));
        assertThat(events).singleElement().satisfies(event -> assertThat((String) event.get("DETAILS"))
                .contains("AUTH_APP").contains("INVALID_CODE").contains(user.getEmail()));
    }

    private User savedUser() {
        String name = "tfa-" + UUID.randomUUID().toString().substring(0, 8);
        User user = new User(name, name + "@example.org");
        user.setLanguage("en");
        user.setPasswordHash("hash of " + name);
        user.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
        return userRepository.save(user);
    }

    private static UsernamePasswordAuthenticationToken login(final User user) {
        // An already-authenticated token with the username as principal, no credentials and no
        // authorities.
        return UsernamePasswordAuthenticationToken.authenticated(user.getUsername(), null, List.of());
    }

    /**
     * Sends the queued mails and reads the code from the one the gateway got for the phone number.
     */
    private String textedCode(final String phone) {
        // Runs the mail job once on this thread, so the queued code is in GreenMail before the
        // received messages are read.
        sendReliableEmailBean.doExecute();
        // The gateway mail is picked by its subject, which equals the phone number.
        MimeMessage mail = Arrays.stream(greenMail.getReceivedMessages())
                .filter(message -> phone.equals(subject(message)))
                .findFirst().orElseThrow();
        // Matches exactly the configured number of digits between word boundaries; a length of 6
        // gives \b\d{6}\b.
        var matcher = Pattern.compile("\\b\\d{" + twoFactorAuthenticator.getCodeLength() + "}\\b")
                .matcher(GreenMailUtil.getBody(mail));
        assertThat(matcher.find()).isTrue();
        return matcher.group();
    }

    private static String wrong(final String code) {
        // Changes only the first digit, wrapping 9 to 0: "912345" becomes "012345" and "412345"
        // becomes "512345", so the result always differs and keeps its length.
        return code.charAt(0) == '9' ? "0" + code.substring(1) : (char) (code.charAt(0) + 1) + code.substring(1);
    }

    private static String subject(final MimeMessage mail) {
        try {
            return mail.getSubject();
        } catch (MessagingException e) {
            // Rethrows as unchecked so subject can be called inside the stream filter.
            throw new IllegalStateException(e);
        }
    }
}
