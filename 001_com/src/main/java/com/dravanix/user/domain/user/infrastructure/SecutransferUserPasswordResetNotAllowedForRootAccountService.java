/*
 * Sends a notice to the owner of a ROOT account after that account is refused a self-service
 * password reset. The handler runs when a SecutransferUserResetPasswordNotAllowedForRootAccount
 * event is published. It checks the global dravanix.password.reset.enabled flag first, then loads a
 * notification view of the user by UUID and passes it to the notifier service. The two lookup
 * collaborators come through the constructor. The notifier is set afterwards through a setter, so
 * it must be in place before the first event arrives.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.notification.domain.notification.application.NotifyAboutNoPasswordResetPossibleForRootAccountService;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordNotAllowedForRootAccount;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

@Log4j2
@RequiredArgsConstructor
public class SecutransferUserPasswordResetNotAllowedForRootAccountService {

    private final FindUserByUuid findUserByUuid;
    private final LoadConfigService loadConfigService;

    /**
     * Not final and not in the constructor, so this stays null until the setter below is called.
     */
    private NotifyAboutNoPasswordResetPossibleForRootAccountService notifyAboutNoPasswordResetPossibleForRootAccountService;

    @Async
    @EventListener
    public void notifyRootAccountOwner(SecutransferUserResetPasswordNotAllowedForRootAccount resetPasswordNotAllowedForRootAccount) {
        // The id is turned into a string once and used for the flag log message, the lookup and
        // the error message.
        String uuid = resetPasswordNotAllowedForRootAccount.getSecutransferUserId().toString();

        // When the flag is false the method returns before any lookup, so no user is loaded and
        // nothing is sent.
        if (!loadConfigService.loadValueBooleanPrimitive("dravanix.password.reset.enabled")) {
            log.info("Password reset notification skipped for user [{}], because it is globally disabled", uuid);
            return;
        }

        Optional<IUserRepository.UserNotificationView> user = findUserByUuid.findNotificationViewByUuid(uuid);
        if (user.isEmpty()) {
            // Under @Async, this exception is not seen by the code that published the event; it
            // only stops the notice.
            throw new IllegalArgumentException("Password reset notification for ROOT account [" + uuid + "] could not be sent, because user can not be found.");
        }
        log.info("Self-service password reset refused for ROOT account [{}]", uuid);
        notifyAboutNoPasswordResetPossibleForRootAccountService.notifyAboutNoPasswordResetPossibleForRootAccount(user.get());
    }

    /**
     * Setter injection for the notifier; Spring calls it after the Lombok-generated constructor
     * has run.
     */
    @Autowired
    public void setNotifyAboutNoPasswordResetPossibleForRootAccountService(NotifyAboutNoPasswordResetPossibleForRootAccountService notifyAboutNoPasswordResetPossibleForRootAccountService) {
        this.notifyAboutNoPasswordResetPossibleForRootAccountService = notifyAboutNoPasswordResetPossibleForRootAccountService;
    }
}
