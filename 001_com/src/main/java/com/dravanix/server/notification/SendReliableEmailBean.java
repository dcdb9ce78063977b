/*
 * The job that sends the queued e-mail notifications over SMTP, with the dravanix.email.smtp.*
 * settings. It works through the queue in small batches, oldest first. A mail that went out to all
 * its addresses leaves the queue; a failed try is counted, and a retry goes only to the addresses
 * not reached yet. A mail whose tries reached dravanix.email.reliable.maxRetries counts as failed:
 * it is no longer sent, and FailedEmailNotificationCleanupCronBean deletes it later.
 */
package com.dravanix.server.notification;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.notification.domain.template.infrastructure.ConfigManagerAdapter;
import com.dravanix.server.cron.AbstractExecuteCronBean;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.util.LogMaskingUtil;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

@Log4j2
@Component("sendReliableEmailBean")
@DisallowConcurrentExecution
public class SendReliableEmailBean extends AbstractExecuteCronBean {

    /**
     * Mails sent over one SMTP connection and in one transaction.
     */
    static final int NOTIFICATIONS_PER_BATCH = 20;

    /**
     * How long connecting to, and each exchange with, the SMTP server may take.
     */
    private static final String SMTP_TIMEOUT_MILLIS = "30000";

    private IEmailNotificationRepository emailNotificationRepository;
    private LoadConfigService loadConfigService;
    private ConfigManagerAdapter configManagerAdapter;

    /**
     * Without an SMTP host there is nowhere to send to, and the mails wait in the queue.
     */
    @Override
    public boolean isEnabled() {
        return StringUtils.isNotBlank(loadConfigService.loadValueString("dravanix.email.smtp.host"));
    }

    /**
     * Runs batch after batch until the queue has no mail left that this run has not tried, or until
     * the SMTP server cannot be reached.
     */
    @Override
    public void doExecute() {
        final int maxRetries = loadConfigService.loadValueIntPrimitive("dravanix.email.reliable.maxRetries");
        final Set<Long> triedInThisRun = new HashSet<>();
        final boolean[] goOn = {true};
        while (goOn[0]) {
            // Failed mails stay in the queue ahead of newer ones, so each query reaches past the
            // ones this run tried already.
            executeInTransaction(() -> {
                List<EmailNotification> batch = emailNotificationRepository
                        .findAllForRetry(maxRetries, PageRequest.of(0, triedInThisRun.size() + NOTIFICATIONS_PER_BATCH)).stream()
                        .map(EmailNotification.class::cast)
                        .filter(notification -> !triedInThisRun.contains(notification.getId()))
                        .limit(NOTIFICATIONS_PER_BATCH)
                        .toList();
                batch.forEach(notification -> triedInThisRun.add(notification.getId()));
                goOn[0] = !batch.isEmpty() && sendBatch(batch, maxRetries);
            }, TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        }
    }

    /**
     * Answers false when the SMTP server could not be reached; every mail of the batch then counts
     * a failed try.
     */
    private boolean sendBatch(List<EmailNotification> batch, int maxRetries) {
        final Session session = createSession();
        final Transport transport;
        try {
            transport = session.getTransport("smtp");
            transport.connect(
                    loadConfigService.loadValueString("dravanix.email.smtp.host"),
                    port(),
                    StringUtils.trimToNull(loadConfigService.loadValueString("dravanix.email.smtp.username")),
                    StringUtils.trimToNull(loadConfigService.loadValueString("dravanix.email.smtp.password")));
        } catch (MessagingException e) {
            log.warn("Could not connect to the SMTP server, {} e-mail notifications wait for the next try: {}", batch.size(), e.getMessage());
            batch.forEach(notification -> countFailedTry(notification, maxRetries));
            return false;
        }
        try {
            batch.forEach(notification -> send(session, transport, notification, maxRetries));
        } finally {
            try {
                transport.close();
            } catch (MessagingException e) {
                log.debug("Could not close the SMTP connection", e);
            }
        }
        return true;
    }

    private void send(Session session, Transport transport, EmailNotification notification, int maxRetries) {
        Set<String> recipients = notification.getNotYetSentAddresses().isEmpty()
                ? allAddresses(notification)
                : new HashSet<>(notification.getNotYetSentAddresses());
        try {
            MimeMessage message = createMessage(session, notification);
            transport.sendMessage(message, toAddresses(recipients));
            markSent(notification);
        } catch (SendFailedException e) {
            // Some addresses may have taken the mail: only the others are tried again.
            Set<String> sent = addressesOf(e.getValidSentAddresses());
            recipients.removeAll(sent);
            if (recipients.isEmpty()) {
                markSent(notification);
                return;
            }
            notification.getNotYetSentAddresses().clear();
            notification.getNotYetSentAddresses().addAll(recipients);
            log.warn("E-mail notification [{}] did not reach {} of its addresses: {}", notification.getUuid(), recipients.size(), e.getMessage());
            countFailedTry(notification, maxRetries);
        } catch (MessagingException | UnsupportedEncodingException | RuntimeException e) {
            log.warn("Could not send e-mail notification [{}] to {}: {}", notification.getUuid(),
                    LogMaskingUtil.anonymizeEmail(notification.getToAddress()), e.getMessage());
            countFailedTry(notification, maxRetries);
        }
    }

    /**
     * A sent mail leaves the queue; the audit trail keeps its deletion with the time it was sent.
     */
    private void markSent(EmailNotification notification) {
        notification.setSentTimestamp(System.currentTimeMillis());
        notification.getNotYetSentAddresses().clear();
        emailNotificationRepository.delete(notification);
        log.debug("Sent e-mail notification [{}] to {}", notification.getUuid(), LogMaskingUtil.anonymizeEmail(notification.getToAddress()));
    }

    private void countFailedTry(EmailNotification notification, int maxRetries) {
        notification.setRetries(notification.getRetries() + 1);
        emailNotificationRepository.save(notification);
        if (notification.getRetries() >= maxRetries) {
            log.error("Giving up on e-mail notification [{}] to {} after {} failed tries", notification.getUuid(),
                    LogMaskingUtil.anonymizeEmail(notification.getToAddress()), notification.getRetries());
        }
    }

    /**
     * The mail comes from its from address, or from the server's sender address for a daemon mail;
     * when it comes from someone else (a user it is sent in the name of), the server is named as its
     * sender. Blind copies are not named in the mail, only handed to the server as recipients.
     */
    private MimeMessage createMessage(Session session, EmailNotification notification)
            throws MessagingException, UnsupportedEncodingException {
        final String charset = charset();
        final String serverSender = configManagerAdapter.getSenderAddress();
        final MimeMessage message = new MimeMessage(session);
        final String from = StringUtils.defaultIfBlank(notification.getFromAddress(), serverSender);
        message.setFrom(new InternetAddress(from));
        if (!from.equalsIgnoreCase(serverSender)) {
            message.setSender(new InternetAddress(serverSender));
        }
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(notification.getToAddress()));
        message.setSubject(notification.getSubject(), charset);
        message.setSentDate(new Date());
        for (Map.Entry<String, String> header : notification.getHeader().entrySet()) {
            message.setHeader(header.getKey(), MimeUtility.fold(header.getKey().length() + 2, MimeUtility.encodeText(header.getValue(), charset, null)));
        }
        message.setText(StringUtils.defaultString(notification.getContent()), charset, "html");
        return message;
    }

    /**
     * The envelope sender is always the server's address, so that bounces come back to it.
     */
    private Session createSession() {
        final Properties properties = new Properties();
        properties.put("mail.smtp.from", configManagerAdapter.getSenderAddress());
        properties.put("mail.smtp.connectiontimeout", SMTP_TIMEOUT_MILLIS);
        properties.put("mail.smtp.timeout", SMTP_TIMEOUT_MILLIS);
        properties.put("mail.smtp.writetimeout", SMTP_TIMEOUT_MILLIS);
        if (StringUtils.isNotBlank(loadConfigService.loadValueString("dravanix.email.smtp.username"))) {
            properties.put("mail.smtp.auth", "true");
        }
        if (loadConfigService.loadValueBooleanPrimitive("dravanix.email.smtp.useSSL")) {
            properties.put("mail.smtp.ssl.enable", "true");
            properties.put("mail.smtp.ssl.checkserveridentity", "true");
        }
        if (loadConfigService.loadValueBooleanPrimitive("dravanix.email.smtp.useTLS")) {
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.starttls.required", "true");
            properties.put("mail.smtp.ssl.checkserveridentity", "true");
        }
        return Session.getInstance(properties);
    }

    /**
     * Without a configured port, the protocol's default port (25, or 465 with SSL).
     */
    private int port() {
        final Integer port = loadConfigService.loadValueInt("dravanix.email.smtp.port");
        return port != null && port > 0 ? port : -1;
    }

    private String charset() {
        final String charset = loadConfigService.loadValueString("dravanix.email.charset");
        return StringUtils.isNotBlank(charset) ? charset : "UTF-8";
    }

    private static Set<String> allAddresses(EmailNotification notification) {
        final Set<String> addresses = new HashSet<>(notification.getBccAddresses());
        addresses.add(notification.getToAddress());
        return addresses;
    }

    private static Address[] toAddresses(Set<String> addresses) throws MessagingException {
        final List<Address> internetAddresses = new ArrayList<>();
        for (String address : addresses) {
            internetAddresses.add(new InternetAddress(address));
        }
        return internetAddresses.toArray(Address[]::new);
    }

    private static Set<String> addressesOf(Address[] addresses) {
        return addresses == null ? Set.of() : Arrays.stream(addresses)
                .map(address -> address instanceof InternetAddress internetAddress ? internetAddress.getAddress() : address.toString())
                .collect(Collectors.toSet());
    }

    @Autowired
    public void setEmailNotificationRepository(IEmailNotificationRepository emailNotificationRepository) {
        this.emailNotificationRepository = emailNotificationRepository;
    }

    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    @Autowired
    public void setConfigManagerAdapter(ConfigManagerAdapter configManagerAdapter) {
        this.configManagerAdapter = configManagerAdapter;
    }
}
