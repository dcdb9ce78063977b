/*
 * Sends the trial-period-started notification through the same base-class logic as the reminder.
 * Both trial period values pass through unchanged, and this class only supplies its notification
 * type and hands the user repository to the base constructor.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutTrialPeriodStartedService extends BaseNotifyAboutTrialPeriodService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_TRIAL_PERIOD_STARTED;

    public NotifyAboutTrialPeriodStartedService(
        NotificationTemplating notificationTemplating,
        IUserRepository userRepository
    ) {
        super(notificationTemplating, userRepository);
    }

    public void notifyAboutTrialPeriodStarted(
        long remainingTrialPeriod,
        long trialPeriod
    ) {
        this.notifyAboutTrialPeriod(
            remainingTrialPeriod,
            trialPeriod);
    }
}
