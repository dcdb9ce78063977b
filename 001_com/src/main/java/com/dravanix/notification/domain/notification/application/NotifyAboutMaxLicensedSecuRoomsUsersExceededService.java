/*
 * Warns every admin who is not a super user that active SecuRooms users have passed the licence
 * limit, with a button to the licence info page. The notify method filters users with role
 * ROLE_ADMIN, then per admin builds a TemplateHolder in that admin's language and queues the data
 * from createTemplateData. createTemplateData builds the link first and, if that fails, returns
 * the failure instead of template data.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutMaxLicensedSecuRoomsUsersExceededService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_MAX_LICENSED_SECUROOMS_USERS_EXCEEDED;

    private final IUserRepository userRepository;

    public NotifyAboutMaxLicensedSecuRoomsUsersExceededService(NotificationTemplating notificationTemplating,
                                                               IUserRepository userRepository) {
        super(notificationTemplating);
        this.userRepository = userRepository;
    }

    public void notifyAboutMaxLicensedSecuRoomsUsersExceeded(
            long maxLicensedSecuRoomsUsers,
            int currentNumberOfActiveSecuRoomsLicensedUsers)
    {
        // The cast to User is needed because isSuperUser is called on User. A repository result
        // that is not a User throws ClassCastException and stops the whole run. Super users are
        // dropped, so a system whose only admins are super users sends nothing.
        userRepository.findAllByRoleName("ROLE_ADMIN").stream()
                .map(User.class::cast)
                .filter( Predicate.not(User::isSuperUser))
                .map(IUser.class::cast)
                .toList()
                .forEach(admin -> {
                    var templateHolder = getTemplateHolder(admin.getLanguage());
                    queueNotificationForSending(
                            createTemplateData(
                                    templateHolder,
                                    maxLicensedSecuRoomsUsers,
                                    currentNumberOfActiveSecuRoomsLicensedUsers
                            ),
                            admin.getAddress(),
                            templateHolder.prefixedSubject()
                    );
                });
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final TemplateHolder templateHolder,
            final long maxLicensedSecuRoomsUsers,
            final int currentNumberOfActiveSecuRoomsLicensedUsers) {

        var result = configManagerAdapter.createRelativeLink("/webui/licenseInfo.html");

        // On a failed link result, the failure is cast to ArgumentRelatedValidationErrors and
        // returned as this method's failure, so queueNotificationForSending receives a failed
        // Either. The cast throws ClassCastException if the failure is of another type.
        if (Result.hasFailed(result)) {
            return Result.fail((ArgumentRelatedValidationErrors) Result.getFailure(result));
        }

        // The checked link result itself, not an unwrapped value, is passed to mainButton, as in
        // the other button-based services.
        var mainButton = templateHolder.mainButton(result);

        // The body receives the base URL, the limit and the current count. For example, a limit of
        // 10 against 12 active users passes 10 and 12 in that order.
        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(),
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(
                                configManagerAdapter.getBaseUrl(),
                                maxLicensedSecuRoomsUsers,
                                currentNumberOfActiveSecuRoomsLicensedUsers),
                        mainButton
                )
        );
    }
}
