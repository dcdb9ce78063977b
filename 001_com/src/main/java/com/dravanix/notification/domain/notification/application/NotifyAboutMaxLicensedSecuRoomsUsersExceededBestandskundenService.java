/*
 * Sends one German mail to a fixed configured address when a customer exceeds the licensed number
 * of SecuRooms users. notifyAboutMaxLicensedSecuRoomsUsersExceededBestandskunden builds an
 * in-memory User only to carry that address and a language. It pulls customer details from the
 * License, with fallbacks when the license or a field is null, and queues the data from
 * createTemplateData. createTemplateData adds the configured base URL and passes all the values
 * into a text-only body.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.license.License;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.server.model.User;

import io.vavr.control.Either;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_MAX_LICENSED_SECUROOMS_USERS_EXCEEDED_BESTANDSKUNDEN;

    private final LoadConfigService loadConfigService;

    public NotifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService(
            NotificationTemplating notificationTemplating,
            LoadConfigService loadConfigService
    ) {
        super(notificationTemplating);
        this.loadConfigService = loadConfigService;
    }

    public void notifyAboutMaxLicensedSecuRoomsUsersExceededBestandskunden(
            License license,
            int currentNumberOfActiveSecuRoomsLicensedUsers
    ) {
        // This User is constructed here, not looked up in a repository, and serves only to hold
        // the configured address and a language.
        var admin = new User(
                "Bestandskunden",
                loadConfigService.loadValueString("dravanix.max.licensed.securooms.users.exceeded.bestandskunden.address")

        );
        // Language is pinned to "de", so the German template is always used whatever the receiving
        // address.
        admin.setLanguage("de");

        // Each field falls back on its own, because Optional.map treats a null getter result as
        // empty. A null license gives "N/A" for all three strings, and a license with only a null
        // customer name gives "N/A" for that field alone.
        final String customerId = Optional.ofNullable(license).map(License::getCustomerId).orElse("N/A");
        final String customerName = Optional.ofNullable(license).map(License::getCustomerName).orElse("N/A");
        final String customerLicenseId = Optional.ofNullable(license).map(License::getUuid).orElse("N/A");
        // A null license or limit yields 0, so the mail would report, for example, 12 active users
        // against a maximum of 0.
        final Long maxLicensedSecuRoomsUsers = Optional.ofNullable(license).map(License::getMaxLicensedSecuRoomsUsers).orElse(0L);

        var templateHolder = getTemplateHolder(admin.getLanguage());
        queueNotificationForSending(
                        createTemplateData(
                                templateHolder,
                                currentNumberOfActiveSecuRoomsLicensedUsers,
                                maxLicensedSecuRoomsUsers,
                                customerId,
                                customerName,
                                customerLicenseId
                        ),
                admin.getAddress(),
                templateHolder.prefixedSubject()
        );
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final TemplateHolder templateHolder,
            final int currentNumberOfActiveSecuRoomsLicensedUsers,
            final Long maxLicensedUsersCount,
            final String customerId,
            final String customerName,
            final String customerLicenseId
    ) {
        // Unlike the other licence-limit service, no link is built or checked here; the base URL
        // goes into the body as plain text next to the counts and customer details.
        final String baseUrl = configManagerAdapter.getBaseUrl();

        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(),
                MailtextTypeData.from(
                        templateHolder.mainBody(
                                currentNumberOfActiveSecuRoomsLicensedUsers,
                                maxLicensedUsersCount,
                                customerId,
                                customerName,
                                customerLicenseId,
                                baseUrl))
        );
    }
}
