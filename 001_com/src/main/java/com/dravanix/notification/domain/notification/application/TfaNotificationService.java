/*
 * Sends two-factor authentication codes as bare mails to an email-to-SMS provider address. The
 * method first validates all inputs. It then takes either a caller-supplied text or a templated
 * message in the user's language that embeds the code. Finally it queues that message with the
 * caller's subject instead of wrapping it in template data.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class TfaNotificationService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_TFA;

    public TfaNotificationService(NotificationTemplating notificationTemplating) {
        super(notificationTemplating);
    }

    /**
     * Sends a TFA notification
     *
     * @param tfaCode           the token
     * @param subject           subject
     * @param emailToSmsAddress the email-to-sms provider address
     * @param user              user whose language is used for the message (null not allowed)
     * @param text              custom message used instead of the template if not blank
     */
    public void sendTFANotification(String tfaCode, String subject, String emailToSmsAddress, IUser user, String text) {
        // All four checks run before any message is built, so an invalid call throws
        // IllegalArgumentException and nothing is queued.
        if (user == null) {
            throw new IllegalArgumentException("user cannot be null");
        }

        if (StringUtils.isBlank(subject)) {
			throw new IllegalArgumentException("subject can not be empty or null");
		}

		if (StringUtils.isBlank(emailToSmsAddress)) {
			throw new IllegalArgumentException("email-to-sms provider address can not be empty");
		}

		// The code is required even when a non-blank custom text is given and sent unchanged.
		if (StringUtils.isBlank(tfaCode)) {
			throw new IllegalArgumentException("tfa code can not be empty");
		}

        final String message;
        // use text parameter if specified
        if (StringUtils.isNotBlank(text)) {
            message = text;
        } else {
            // The holder serves only to obtain the user's template language. The raw message is
            // then looked up by the TFA prefix and body key, with tfaCode as its argument.
            final TemplateHolder templateHolder = getTemplateHolder(user.getLanguage());

            message = templateMessages.getRawMessage(
                    templateHolder.getLanguage(),
                    TemplateMessageKey.TFA_PREFIX,
                    TemplateMessageKey.TFA_NOTIFICATION_BODY,
                    tfaCode);
        }

        // Unlike the branded mails, this sends the plain message string with the caller's subject.
        queueBareNotificationForSending(emailToSmsAddress, subject, message);
    }

}
