/*
 * Alerts every admin about deactivated trial accounts, and forwards a free-form summary to one
 * configured stats address. informAdministratorsAboutExpiredTrialAccounts converts the trial
 * length to days once. It then loops over users with role ROLE_ADMIN, building a TemplateHolder in
 * each admin's language so each mail is localized separately. createTemplateData renders the
 * expired accounts as bullet lines and passes the count and days to the body.
 * informCustomerStatsAboutExpiredTrialAccounts skips templating and queues the given subject and
 * body unchanged.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.util.DateTimeUtil;

import io.vavr.control.Either;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutExpiredTrialAccountsService extends BaseNotificationService {

    private final IUserRepository userRepository;

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_ADMIN_ABOUT_TRIAL_ACCOUNT_DEACTIVATION;

    public NotifyAboutExpiredTrialAccountsService(NotificationTemplating notificationTemplating, IUserRepository userRepository) {
        super(notificationTemplating);
        this.userRepository = userRepository;
    }

    public void informAdministratorsAboutExpiredTrialAccounts(List<IUser> expiredTrialAccounts, long trialPeriodLengthInMilliseconds) {
        // The conversion runs once, outside the loop; the int day count is widened to long for
        // createTemplateData and used for title, body and subject alike.
        final int trialPeriodLengthInDays = DateTimeUtil.millisToDays(trialPeriodLengthInMilliseconds);

        // If no user has ROLE_ADMIN, the loop runs zero times and nothing is queued.
        for (IUser admin : userRepository.findAllByRoleName("ROLE_ADMIN")) {
            var templateHolder = getTemplateHolder(admin.getLanguage());
            queueNotificationForSending(
                    createTemplateData(templateHolder, expiredTrialAccounts, trialPeriodLengthInDays),
                    admin.getEmail(),
                    templateHolder.subject(trialPeriodLengthInDays));
        }
    }

    protected Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final TemplateHolder templateHolder,
            final List<IUser> expiredTrialAccounts,
            final long trialPeriodLengthInDays
    ) {
        final TextField mainTitle = templateHolder.mainTitle(trialPeriodLengthInDays);
        // Each account becomes a line of "- " plus its address, and the lines are joined by
        // newlines with none trailing: accounts A and B give "- A\n- B". An empty list gives an
        // empty string, and mainBody then receives a count of 0.
        final String expiredTrialAccountsList = expiredTrialAccounts.stream().map(user -> "- " + user.getAddress()).collect(Collectors.joining("\n"));
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainTitle,
                MailtextTypeData.from(templateHolder.mainBody(trialPeriodLengthInDays, expiredTrialAccounts.size(), expiredTrialAccountsList))
        );
    }

    public void informCustomerStatsAboutExpiredTrialAccounts(String subject, String body) {
        // The recipient comes from configuration, not the user repository, so this mail goes to
        // exactly one address however many admins exist.
        final String customerStatsAddress = configManagerAdapter.getCustomerStatsEmail();
        queueBareNotificationForSending(customerStatsAddress, subject, body);
    }
}
