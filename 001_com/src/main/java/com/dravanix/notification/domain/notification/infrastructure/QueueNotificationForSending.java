/*
 * Puts rendered notification mails into the database queue (EmailNotification), from which
 * SendReliableEmailBean sends them and retries what fails. Besides the plain mail there are
 * variants with extra mail headers, with blind copies, sent in the name of a user, and daemon
 * mails that no one sent. A mail without a recipient address is logged and not queued.
 */
package com.dravanix.notification.domain.notification.infrastructure;

import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.ConfigManagerAdapter;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.util.LogMaskingUtil;

import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class QueueNotificationForSending {

    /**
     * The length of the queue's address and subject columns.
     */
    private static final int MAX_COLUMN_LENGTH = 255;

    private final IEmailNotificationRepository emailNotificationRepository;

    private final ConfigManagerAdapter configManagerAdapter;

    public void queueNotificationForSending(NotificationType notificationType, String content, String recipientAddress, String subject) {
        queue(notificationType, configManagerAdapter.getSenderAddress(), recipientAddress, Set.of(), subject, content, Map.of());
    }

    public void queueNotificationForSending(NotificationType notificationType, String content, String recipientAddress, String subject,
                                            Map<String, String> mailHeaders) {
        queue(notificationType, configManagerAdapter.getSenderAddress(), recipientAddress, Set.of(), subject, content, mailHeaders);
    }

    public void queueNotificationForSending(NotificationType notificationType, String content, String recipientAddress,
                                            Set<String> bccRecipientAddresses, String subject) {
        queue(notificationType, configManagerAdapter.getSenderAddress(), recipientAddress, bccRecipientAddresses, subject, content, Map.of());
    }

    /**
     * The mail comes from the impersonated user's address; the sending job names the server as its
     * sender beside it.
     */
    public void queueNotificationForSendingWithSpoofing(NotificationType notificationType, String content, String recipientAddress,
                                                        String subject, Map<String, String> mailHeaders, User impersonatedUser) {
        queue(notificationType, impersonatedUser.getAddress(), recipientAddress, Set.of(), subject, content, mailHeaders);
    }

    /**
     * A daemon mail carries no from address: nobody sent it, so nobody is to be told when it cannot
     * be delivered. It goes out under the server's sender address.
     */
    public void queueNotificationForSendingDaemon(NotificationType notificationType, String content, String recipientAddress, String subject) {
        queue(notificationType, null, recipientAddress, Set.of(), subject, content, Map.of());
    }

    private void queue(NotificationType notificationType, String fromAddress, String recipientAddress, Set<String> bccRecipientAddresses,
                       String subject, String content, Map<String, String> mailHeaders) {
        if (StringUtils.isBlank(recipientAddress)) {
            log.warn("Not queueing the {} notification: it has no recipient address", notificationType.getType());
            return;
        }
        EmailNotification notification = new EmailNotification(fromAddress, recipientAddress.trim(),
                StringUtils.left(subject, MAX_COLUMN_LENGTH), content);
        notification.getHeader().putAll(mailHeaders);
        notification.getBccAddresses().addAll(bccRecipientAddresses);
        notification.getNotYetSentAddresses().add(notification.getToAddress());
        notification.getNotYetSentAddresses().addAll(bccRecipientAddresses);
        emailNotificationRepository.save(notification);
        log.info("Queued the {} notification [{}] for {} (and {} blind copies)", notificationType.getType(), notification.getUuid(),
                LogMaskingUtil.anonymizeEmail(notification.getToAddress()), bccRecipientAddresses.size());
    }
}
