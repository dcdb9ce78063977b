/*
 * Sends one two-factor code to one phone number through the given NotificationSender.
 */
package com.dravanix.server.twofactorauthentication;

import com.dravanix.model.IUser;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class Sender {

    private final NotificationSender notificationSender;

    /**
     * @param phoneNumber the recipient's phone number in E.164 form
     * @param text a custom SMS text, or blank for the templated one
     * @param tfaCode the plaintext code
     * @param user the recipient
     */
    public void send(final String phoneNumber, final String text, final String tfaCode, final IUser user) {
        notificationSender.sendTfaCode(phoneNumber, text, tfaCode, user);
        log.debug("Two-factor code for user [{}] queued for sending by SMS.", user.getUuid());
    }
}
