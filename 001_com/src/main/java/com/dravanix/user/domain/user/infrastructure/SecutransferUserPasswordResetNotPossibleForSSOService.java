/*
 * Tells the owner of a single sign-on account by mail that a password reset is not possible,
 * after such an account asked for one. Runs asynchronously when a
 * SecutransferUserResetPasswordSSONotPossible event is published; the notifier is set through a
 * setter after construction.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.notification.domain.notification.application.NotifyAboutNoPasswordResetPossibleForSSOService;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordSSONotPossible;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

@Log4j2
@RequiredArgsConstructor
public class SecutransferUserPasswordResetNotPossibleForSSOService {

    private final FindUserByUuid findUserByUuid;

    private NotifyAboutNoPasswordResetPossibleForSSOService notifyAboutNoPasswordResetPossibleForSSOService;

    @Async
    @EventListener
    public void notifySsoAccountOwner(SecutransferUserResetPasswordSSONotPossible resetPasswordSSONotPossible) {
        String uuid = resetPasswordSSONotPossible.getSecutransferUserId().toString();
        Optional<IUserRepository.UserNotificationView> user = findUserByUuid.findNotificationViewByUuid(uuid);
        if (user.isEmpty()) {
            throw new IllegalArgumentException("Password reset notification for SSO account [" + uuid + "] could not be sent, because user can not be found.");
        }
        log.info("Password reset refused for SSO account [{}]", uuid);
        notifyAboutNoPasswordResetPossibleForSSOService.notifyAboutNoPasswordResetPossibleForSSO(user.get());
    }

    @Autowired
    public void setNotifyAboutNoPasswordResetPossibleForSSOService(NotifyAboutNoPasswordResetPossibleForSSOService notifyAboutNoPasswordResetPossibleForSSOService) {
        this.notifyAboutNoPasswordResetPossibleForSSOService = notifyAboutNoPasswordResetPossibleForSSOService;
    }
}
