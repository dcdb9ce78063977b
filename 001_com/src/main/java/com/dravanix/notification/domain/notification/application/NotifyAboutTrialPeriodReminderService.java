/*
 * Sends the trial period reminder by passing the remaining and total trial period unchanged to the
 * shared trial period logic in the base class. This class only fixes the notification type and
 * passes the repository through.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutTrialPeriodReminderService extends BaseNotifyAboutTrialPeriodService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_TRIAL_PERIOD_REMINDER;

    public NotifyAboutTrialPeriodReminderService(
        NotificationTemplating notificationTemplating,
        IUserRepository userRepository
    ) {
        super(notificationTemplating, userRepository);
    }

    public void notifyAboutTrialPeriodReminder(
        long remainingTrialPeriod,
        long trialPeriod
    ) {
        this.notifyAboutTrialPeriod(
            remainingTrialPeriod,
            trialPeriod);
    }
}
