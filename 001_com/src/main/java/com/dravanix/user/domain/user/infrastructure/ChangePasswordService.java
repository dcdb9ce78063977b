package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutPasswordResetSuccessfulService;
import com.dravanix.server.event.NewUserAccountVerificationEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.user.AccountUnlockService;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.model.SecutransferUserPasswordChanged;

import jakarta.servlet.http.HttpServletRequest;

import lombok.Generated;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class ChangePasswordService {
    @Generated
    private static final Logger log = LogManager.getLogger(ChangePasswordService.class);
    private final PasswordEncoder passwordEncoder;
    private final IUserRepository userRepository;
    private final IServerEventPublisher serverEventPublisher;
    private HttpServletRequest request;
    private NotifyAboutPasswordResetSuccessfulService notifyAboutPasswordResetSuccessfulService;
    private AccountUnlockService accountUnlockService;
    private AuditAccountChanged auditAccountChanged;

    @Autowired
    public void setNotifyAboutPasswordResetSuccessfulService(final NotifyAboutPasswordResetSuccessfulService notifyAboutPasswordResetSuccessfulService) {
        this.notifyAboutPasswordResetSuccessfulService = notifyAboutPasswordResetSuccessfulService;
    }

    @Autowired
    public void setRequest(final HttpServletRequest request) {
        this.request = request;
    }

    @Autowired
    public void setAccountUnlockService(final AccountUnlockService accountUnlockService) {
        this.accountUnlockService = accountUnlockService;
    }

    @Autowired
    public void setAuditAccountChanged(final AuditAccountChanged auditAccountChanged) {
        this.auditAccountChanged = auditAccountChanged;
    }

    @Transactional
    @EventListener
    public void changePasswordOfUserAndSendNotification(final SecutransferUserPasswordChanged secutransferUserPasswordChanged) {
        final IUser user = userRepository.findByUuid(secutransferUserPasswordChanged.getSecutransferUserId().toString());

        if (user == null) {
            log.error("Published PasswordChangeEvent for not existent User with id: [{}]", secutransferUserPasswordChanged.getSecutransferUserId().toString());
            throw new IllegalStateException("Can't change password for user");
        }

        user.setPasswordHash(passwordEncoder.encode(secutransferUserPasswordChanged.getSecutransferUserPassword().getPassword().value()));
        user.setForceNewPasswordDate(0L);

        // raise the account state to at least 40
        if (user.getState() < 40) {
            user.setState(40);
        }

        accountUnlockService.unlockAfterPasswordReset(user);
        auditAccountChanged.passwordChanged(user);

        notifyAboutPasswordResetSuccessfulService.notifyAboutPasswordResetSuccessful(user);

        if (user.hasNotLoggedInYet()) {
            serverEventPublisher.publishEvent(new NewUserAccountVerificationEvent(user, request));
        }
    }
}
