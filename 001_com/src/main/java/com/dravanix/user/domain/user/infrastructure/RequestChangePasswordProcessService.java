package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutPasswordResetService;
import com.dravanix.server.manager.process.ProcessManagerImpl;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordProcessStarted;
import com.dravanix.util.LogMaskingUtil;

import lombok.Generated;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class RequestChangePasswordProcessService {
    @Generated
    private static final Logger log = LogManager.getLogger(RequestChangePasswordProcessService.class);
    private final FindUserByUuid findUserByUuid;
    private final ProcessManagerImpl processManager;
    private final IConfigManager configManager;
    private final LoadConfigService loadConfigService;
    private NotifyAboutPasswordResetService notifyAboutPasswordResetService;

    @Autowired
    public void setNotifyAboutPasswordResetService(final NotifyAboutPasswordResetService notifyAboutPasswordResetService) {
        this.notifyAboutPasswordResetService = notifyAboutPasswordResetService;
    }

    @Transactional
    @EventListener
    public void startChangePasswordProcessService(final SecutransferUserResetPasswordProcessStarted secutransferUserResetPasswordProcessStarted) {
        final String anonymizedEmail = LogMaskingUtil.anonymizeEmail(secutransferUserResetPasswordProcessStarted.getSecutransferUserEmail().getEmail());

        if (!loadConfigService.loadValueBooleanPrimitive("dravanix.password.reset.enabled")) {
            log.info("Password reset skipped for user [{}], because it is globally disabled", secutransferUserResetPasswordProcessStarted.getSecutransferUserId());
            return;
        }

        final IUser user = findUserByUuid.findUserByUuid(secutransferUserResetPasswordProcessStarted.getSecutransferUserId().toString());
        if (user == null) {
            throw new IllegalArgumentException("Password reset not possible for '" + anonymizedEmail + "', because user can not be found.");
        }

        if (user.isSystemManagedUser()) {
            log.info("Password reset skipped for system-managed user [{}]", user.getUuid());
            return;
        }
        if (!user.isEnabled()) {
            log.info("Password reset skipped for disabled user [{}]", user.getUuid());
            return;
        }
        if (isLoginWithInitialPasswordRequired(user)) {
            log.info("User [{}] ({}), enabled={}, tried to reset password before login with initial password", user.getUuid(), anonymizedEmail,
                user.isEnabled());
            return;
        }

        final IProcessTicket ticket = processManager.createPasswordResetTicket(user);
        if (ticket == null) {
            throw new IllegalArgumentException(
                "Password reset process ticket was empty for [" + LogMaskingUtil.anonymizeEmail(secutransferUserResetPasswordProcessStarted.getSecutransferUserEmail().getEmail()) + "]");
        }
        log.info("Requesting new password link for user [{}] ({}), enabled={}", user.getUuid(), anonymizedEmail, user.isEnabled());

        notifyAboutPasswordResetService.notifyAboutPasswordReset(user, ticket.getUuid());
    }

    private boolean isLoginWithInitialPasswordRequired(final IUser user) {
        // having a current login date means the user has already accessed his account
        if (user.getCurrentLoginDate() != 0L) {
            return false;
        }
        configManager.combineGroupConfigurations(user);
        return Boolean.TRUE.equals(user.getValue("dravanix.account.verification.initial.password"));
    }
}
