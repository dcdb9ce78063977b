/*
 * Drives the two post-login checks through the application's beans. With mail verification on, a
 * login is refused until the code mailed to the user is given to LoginAccountVerificationManager,
 * and too many wrong codes lock or disable the account and alert the configured administrators.
 * With the disclaimer on, a login is refused with the disclaimer's language until a request
 * carries the acceptance parameter. Each test switches its feature on through IConfigManager, and
 * tearDown switches both off again. Mails are queued, then sent by SendReliableEmailBean.doExecute
 * to a GreenMail server started for each test.
 */
package com.dravanix.server.manager.verification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.IntegrationTest;
import com.dravanix.LocalSmtpServer;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.exception.post.AccountVerificationAuthenticationException;
import com.dravanix.server.authentication.exception.post.LoginAccountVerificationCodeErrorException;
import com.dravanix.server.authentication.exception.post.LoginAccountVerificationUserDisabledException;
import com.dravanix.server.authentication.exception.post.LoginAccountVerificationUserLockedException;
import com.dravanix.server.authentication.exception.post.LoginDisclaimerAuthenticationException;
import com.dravanix.server.authentication.post.AccountVerificationAuthenticationChecker;
import com.dravanix.server.authentication.post.LoginDisclaimerAuthenticationChecker;
import com.dravanix.server.manager.template.ITemplateManager;
import com.dravanix.server.model.Template;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.SendReliableEmailBean;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The login checks that hold a login until the user answers a mailed code or accepts the login disclaimer, driven
 * through the real beans with mails going to GreenMail in this JVM.
 */
class AccountVerificationTest extends IntegrationTest {

    /**
     * Used both as the configured notification address and as an administrator's email, so the
     * alert mail can be picked out of GreenMail's received messages.
     */
    private static final String ADMIN_ADDRESS = "verification-admin@example.org";

    @Autowired
    private AccountVerificationAuthenticationChecker accountVerificationChecker;

    @Autowired
    private LoginDisclaimerAuthenticationChecker loginDisclaimerChecker;

    @Autowired
    private LoginAccountVerificationManager loginAccountVerificationManager;

    @Autowired
    private IConfigManager configManager;

    @Autowired
    private IUserRepository userRepository;

    @Autowired
    private ITemplateManager templateManager;

    @Autowired
    private SendReliableEmailBean sendReliableEmailBean;

    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;

    private GreenMail greenMail;

    private MockHttpServletRequest request;

    @BeforeEach
    void setUp() throws IOException {
        // Empties the notification queue so that doExecute sends only mails queued by this test;
        // left-over rows would otherwise reach this test's GreenMail.
        emailNotificationRepository.deleteAll();
        // A fresh GreenMail for each test, set up from configManager and stopped in tearDown.
        greenMail = LocalSmtpServer.start(configManager);
        request = new MockHttpServletRequest("POST", "/spring-authenticate");
        request.setRemoteAddr("192.0.2.10");
        // Binds the request to the thread so code that reads the current request during the checks
        // finds this one; solveCodeForUser is also given it directly. The address is from the
        // documentation range.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void tearDown() {
        // Both switches go back to false so that later tests in the same context start with
        // neither check active.
        configManager.saveValue("dravanix.account.verification.email.on.login", false);
        configManager.saveValue("dravanix.disclaimer.login.enabled", false);
        // Clears the thread-bound request before the next test binds its own.
        RequestContextHolder.resetRequestAttributes();
        greenMail.stop();
    }

    @Test
    void aFlaggedUserIsHeldUntilTheMailedCodeIsGiven() {
        configManager.saveValue("dravanix.account.verification.email.on.login", true);
        User user = savedUser();

        // The first login with verification on is held and queues the code mail, so mailedCode can
        // only find the code after this call.
        assertThatThrownBy(() -> accountVerificationChecker.checkAuthentication(login(user)))
                .isInstanceOf(AccountVerificationAuthenticationException.class);
        String code = mailedCode(user);

        // wrong changes only the first digit, so the length and format still match and only the
        // value is refused.
        assertThatThrownBy(() -> loginAccountVerificationManager.solveCodeForUser(request, user.getUsername(), wrong(code)))
                .isInstanceOf(LoginAccountVerificationCodeErrorException.class);
        loginAccountVerificationManager.solveCodeForUser(request, user.getUsername(), code);

        // After the right code, the same user's next login passes the check.
        assertThatCode(() -> accountVerificationChecker.checkAuthentication(login(user))).doesNotThrowAnyException();
    }

    @Test
    void tooManyWrongCodesLockOrDisableTheAccountAndTellTheAdministrators() {
        configManager.saveValue("dravanix.account.verification.email.on.login", true);
        configManager.saveValue("dravanix.account.verification.email.on.login.notification.mails", ADMIN_ADDRESS);
        // The configured addresses are those of administrators' accounts.
        User administrator = savedUser();
        administrator.setEmail(ADMIN_ADDRESS);
        userRepository.save(administrator);
        User user = savedUser();
        assertThatThrownBy(() -> accountVerificationChecker.checkAuthentication(login(user)))
                .isInstanceOf(AccountVerificationAuthenticationException.class);
        String wrongCode = wrong(mailedCode(user));
        // The number of code attempts allowed before the account is locked or disabled, read from
        // configuration so the loop follows whatever value is configured.
        int retries = configManager.findValueInteger("dravanix.account.verification.email.on.login.retries.before.deactivate");

        // Sends retries - 1 wrong codes, and each must be a plain code error; with retries 3,
        // attempts 1 and 2 fail plainly and the call below is the one that locks.
        for (int attempt = 1; attempt < retries; attempt++) {
            assertThatThrownBy(() -> loginAccountVerificationManager.solveCodeForUser(request, user.getUsername(), wrongCode))
                    .isInstanceOf(LoginAccountVerificationCodeErrorException.class);
        }
        // Either exception is accepted, because the test does not fix whether the account ends up
        // locked or disabled.
        assertThatThrownBy(() -> loginAccountVerificationManager.solveCodeForUser(request, user.getUsername(), wrongCode))
                .isInstanceOfAny(LoginAccountVerificationUserLockedException.class,
                        LoginAccountVerificationUserDisabledException.class);

        User stored = userRepository.findById(user.getId()).orElseThrow();
        // Holds for whichever of the two states the account ended in.
        assertThat(stored.isAccountNonLocked() && stored.isEnabled()).isFalse();
        // Sends the queued administrator alert so that GreenMail receives it; the match only needs
        // one received mail whose recipients include the admin address.
        sendReliableEmailBean.doExecute();
        assertThat(greenMail.getReceivedMessages())
                .anySatisfy(mail -> assertThat(recipients(mail)).contains(ADMIN_ADDRESS));
    }

    @Test
    void theLoginDisclaimerNamesItsLanguageUntilAccepted() {
        configManager.saveValue("dravanix.disclaimer.login.enabled", true);
        // A German disclaimer; savedUser gives every user the language de as well, and the refusal
        // is expected to name de.
        templateManager.registerTemplate(new Template("LoginDisclaimer", "de", 1, "Nur fuer dienstliche Zwecke."));
        User user = savedUser();

        // Without acceptance the check refuses, and the exception carries the disclaimer's
        // language.
        assertThatThrownBy(() -> loginDisclaimerChecker.checkAuthentication(login(user)))
                .isInstanceOfSatisfying(LoginDisclaimerAuthenticationException.class,
                        e -> assertThat(e.getDisclaimerLanguage()).isEqualTo("de"));

        // The acceptance travels as a request parameter that is read into the token's details,
        // since the plain login() token has no details.
        request.setParameter("j_login_disclaimer_accepted", "true");
        var accepting = login(user);
        accepting.setDetails(new CustomWebAuthenticationDetails(request));
        assertThatCode(() -> loginDisclaimerChecker.checkAuthentication(accepting)).doesNotThrowAnyException();

        // With the parameter gone the check still passes, so once an acceptance is given it holds
        // for this user's later logins.
        request.removeParameter("j_login_disclaimer_accepted");
        assertThatCode(() -> loginDisclaimerChecker.checkAuthentication(login(user))).doesNotThrowAnyException();
    }

    private User savedUser() {
        // A random 8-character suffix keeps names and addresses distinct between tests that share
        // the database.
        String name = "verify-" + UUID.randomUUID().toString().substring(0, 8);
        User user = new User(name, name + "@example.org");
        user.setLanguage("de");
        // A placeholder hash; these tests never check a password.
        user.setPasswordHash("hash of " + name);
        return userRepository.save(user);
    }

    private static UsernamePasswordAuthenticationToken login(final User user) {
        // An already authenticated token that names only the username, with no credentials and no
        // authorities.
        return UsernamePasswordAuthenticationToken.authenticated(user.getUsername(), null, java.util.List.of());
    }

    /**
     * Sends the queued mails and reads the code from the one that went to the user.
     */
    private String mailedCode(final User user) {
        // Sends every queued mail first, because the checker only queues the mail and does not
        // send it.
        sendReliableEmailBean.doExecute();
        // Picks the first received mail whose recipient list contains the user's address;
        // orElseThrow fails the test when no mail reached them.
        MimeMessage mail = Arrays.stream(greenMail.getReceivedMessages())
                .filter(message -> recipients(message).contains(user.getAddress()))
                .findFirst().orElseThrow();
        int length = configManager.findValueInteger("dravanix.account.verification.email.on.login.code.length");
        // With a configured length of 6 the pattern is \b\d{6}\b, a standalone run of exactly six
        // digits, so longer digit runs in the body don't match.
        var matcher = Pattern.compile("\\b\\d{" + length + "}\\b").matcher(GreenMailUtil.getBody(mail));
        assertThat(matcher.find()).isTrue();
        // Returns the first such run found in the body.
        return matcher.group();
    }

    private static String wrong(final String code) {
        // Bumps the first digit and keeps the rest: 123456 gives 223456, and 9 wraps to 0, so
        // 987654 gives 087654. The result always differs from the code and stays all digits of the
        // same length.
        return code.charAt(0) == '9' ? "0" + code.substring(1) : (char) (code.charAt(0) + 1) + code.substring(1);
    }

    private static String recipients(final MimeMessage mail) {
        try {
            return Arrays.toString(mail.getAllRecipients());
        } catch (jakarta.mail.MessagingException e) {
            // Rethrown unchecked so the helper can be used inside stream and assertion lambdas.
            throw new IllegalStateException(e);
        }
    }
}
