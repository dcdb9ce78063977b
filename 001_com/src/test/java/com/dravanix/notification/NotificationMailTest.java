/*
 * Checks the password-reset mail in two stages. The notification service writes a row to the mail
 * queue, then a direct call to the sending job either delivers it to GreenMail and removes it, or,
 * with the server down, counts one more retry per run. Every test starts with an empty queue and a
 * freshly started GreenMail on a free port, which is stopped afterwards if still running.
 */
package com.dravanix.notification;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.notification.domain.notification.application.NotifyAboutPasswordResetService;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.notification.SendReliableEmailBean;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Limit;
import org.springframework.data.domain.PageRequest;

/**
 * A password-reset mail through the real beans: rendered and queued by the notification service,
 * then sent by the sending job to an SMTP server (GreenMail in this JVM) that the test points the
 * program at as an administrator would, through its settings.
 */
class NotificationMailTest extends IntegrationTest {

    @Autowired
    private NotifyAboutPasswordResetService notifyAboutPasswordResetService;

    @Autowired
    private SendReliableEmailBean sendReliableEmailBean;

    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;

    @Autowired
    private IConfigManager configManager;

    private GreenMail greenMail;

    @BeforeEach
    void startSmtpServer() throws IOException {
        emailNotificationRepository.deleteAll();
        int port;
        // Port 0 makes the operating system pick a free port, which is released again before
        // GreenMail binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        configManager.saveValue("dravanix.email.smtp.host", "127.0.0.1");
        configManager.saveValue("dravanix.email.smtp.port", port);
        // A settings file may override what was saved; GreenMail listens where the program sends.
        greenMail = new GreenMail(new ServerSetup(configManager.findValueInteger("dravanix.email.smtp.port"),
                configManager.findValueString("dravanix.email.smtp.host"), ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
    }

    @AfterEach
    void stopSmtpServer() {
        // The second test stops GreenMail itself, so only a running server is stopped here.
        if (greenMail.isRunning()) {
            greenMail.stop();
        }
    }

    @Test
    void aPasswordResetMailIsRenderedQueuedAndDelivered() throws Exception {
        // The user is built in memory with just a name, address and language; it is not saved.
        notifyAboutPasswordResetService.notifyAboutPasswordReset(user(), "ticket-4711");

        EmailNotification queued = single(emailNotificationRepository.findAll());
        assertThat(queued.getToAddress()).isEqualTo("erika.reset+mail@example.org");
        assertThat(queued.getSubject()).isEqualTo("Reset your password");
        // In the link, the address's + and @ are percent-encoded, and the & between the parameters
        // is written as &amp; inside the HTML attribute.
        assertThat(queued.getContent())
                .contains("erika.reset")
                .contains("href=\"http://localhost:8080/reset-password?processTicket=ticket-4711&amp;email=erika.reset%2Bmail%40example.org\"");

        sendReliableEmailBean.doExecute();

        assertThat(emailNotificationRepository.count()).isZero();
        MimeMessage mail = single(List.of(greenMail.getReceivedMessages()));
        assertThat(mail.getSubject()).isEqualTo("Reset your password");
        assertThat(mail.getAllRecipients()).extracting(Object::toString).containsExactly("erika.reset+mail@example.org");
        assertThat((String) mail.getContent()).contains("processTicket=ticket-4711&amp;email=erika.reset%2Bmail%40example.org");
    }

    @Test
    void withTheSmtpServerUnreachableTheMailStaysQueuedUntilItsRetriesAreUsedUp() {
        // Stopped before queueing, so every send attempt below fails.
        greenMail.stop();
        notifyAboutPasswordResetService.notifyAboutPasswordReset(user(), "ticket-4712");
        int maxRetries = configManager.findValueInteger("dravanix.email.reliable.maxRetries");

        sendReliableEmailBean.doExecute();
        // One failed run leaves the row with retries at 1 and still selectable for another
        // attempt.
        assertThat(single(emailNotificationRepository.findAll()).getRetries()).isEqualTo(1);
        assertThat(emailNotificationRepository.findAllForRetry(maxRetries, PageRequest.of(0, 10))).hasSize(1);

        // Runs 2 through maxRetries + 1 are one more run than needed; with a limit of 3, runs 2
        // and 3 bring retries to 3 and run 4 leaves it at 3.
        for (int run = 2; run <= maxRetries + 1; run++) {
            sendReliableEmailBean.doExecute();
        }
        EmailNotification failed = single(emailNotificationRepository.findAll());
        assertThat(failed.getRetries()).isEqualTo(maxRetries);
        assertThat(failed.getSentTimestamp()).isEqualTo(EmailNotification.NOT_SENT);
        // Once its retries are used up, the row is no longer offered for retry and shows up as
        // undeliverable when looking for rows created before now plus one millisecond.
        assertThat(emailNotificationRepository.findAllForRetry(maxRetries, PageRequest.of(0, 10))).isEmpty();
        assertThat(emailNotificationRepository.findUndeliverableCreatedBefore(maxRetries, System.currentTimeMillis() + 1, Limit.of(10)))
                .extracting(EmailNotification::getUuid).containsExactly(failed.getUuid());
    }

    private static User user() {
        User user = new User("erika.reset", "erika.reset+mail@example.org");
        user.setLanguage("en");
        return user;
    }

    private static <T> T single(List<T> items) {
        // hasSize(1) fails with the list shown when the list is empty or has more than one
        // element.
        assertThat(items).hasSize(1);
        return items.getFirst();
    }
}
