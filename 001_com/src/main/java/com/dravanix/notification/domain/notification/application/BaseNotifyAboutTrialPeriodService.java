/*
 * Warns administrators about the trial period. notifyAboutTrialPeriod checks the remaining time
 * against the total first. For every user with the ROLE_ADMIN role it then builds a template in
 * that user's language and queues a mail to the user's address, with title, subject and body
 * derived from the remaining and total periods.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

/**
 * Abstract superclass for services that notify administrators about the trial period.
 */
abstract class BaseNotifyAboutTrialPeriodService extends BaseNotificationService {
    private final IUserRepository userRepository;

    public BaseNotifyAboutTrialPeriodService(NotificationTemplating notificationTemplating, IUserRepository userRepository) {
        super(notificationTemplating);
        this.userRepository = userRepository;
    }

    /**
     * Calling this method queues notifications for sending for all user accounts that have the ROLE_ADMIN role.
     *
     * @param remainingTrialPeriod       the remaining trial period
     * @param trialPeriod                the total trial period
     */
    protected void notifyAboutTrialPeriod(long remainingTrialPeriod, long trialPeriod) {
        // Equal values pass; remaining 5 against a total of 3 throws before any mail is queued.
        if (remainingTrialPeriod > trialPeriod) {
            throw new IllegalArgumentException("remaining trial period should not be bigger than trial period");
        }
        // If no user has the role, nothing is queued.
        for (IUser user : userRepository.findAllByRoleName("ROLE_ADMIN")) {
            // A new holder is built for each user, so every admin gets the mail in their own
            // language.
            final TemplateHolder templateHolder = getTemplateHolder(user.getLanguage());

            queueNotificationForSending(
                    createTemplateData(templateHolder, remainingTrialPeriod, trialPeriod),
                    user.getAddress(),
                    templateHolder.prefixedSubject(remainingTrialPeriod)
            );
        }
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(TemplateHolder templateHolder, long remainingTrialPeriod, long trialPeriod) {
        // Besides both periods, the body text also receives the URI of the configured base URL.
        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(remainingTrialPeriod),
                MailtextTypeData.from(templateHolder.mainBody(configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri(), remainingTrialPeriod, trialPeriod)));
    }
}
