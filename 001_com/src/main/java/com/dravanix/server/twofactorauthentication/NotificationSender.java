/*
 * Hands a two-factor code to the notification queue as a mail to the e-mail-to-SMS gateway. The
 * gateway address is the setting dravanix.tfa.email.address; the gateway takes the recipient's
 * phone number (E.164) from the subject and sends the mail text as the SMS.
 */
package com.dravanix.server.twofactorauthentication;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.TfaNotificationService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NotificationSender {

    static final String EMAIL_TO_SMS_ADDRESS = "dravanix.tfa.email.address";

    private final TfaNotificationService tfaNotificationService;
    private final LoadConfigService loadConfigService;

    /**
     * Queues the code for the given phone number.
     *
     * @param phoneNumber the recipient's phone number in E.164 form
     * @param text a custom SMS text sent unchanged, or blank for the templated text with the code
     * @param tfaCode the plaintext code
     * @param user the recipient, whose language picks the template
     */
    public void sendTfaCode(final String phoneNumber, final String text, final String tfaCode, final IUser user) {
        tfaNotificationService.sendTFANotification(tfaCode, phoneNumber, loadConfigService.loadValueString(EMAIL_TO_SMS_ADDRESS),
                user, text);
    }
}
