/*
 * Mails a recipient and blind-copied addresses a report naming the server's base URL and the
 * license's order id, customer id, edition, customer name, creation date and creator. execute
 * reads the current license and stops with an error log when there is none. Otherwise it queues
 * the content from createTemplateData under a subject built from the customer id and base URL. The
 * template holder is created without a language.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.license.ILicenseHolder;
import com.dravanix.license.License;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;

import io.vavr.control.Either;

import java.net.URI;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class NotifyAboutSamlLicenseInconsistencyService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_ABOUT_SAML_LICENSE_INCONSISTENCY;
    private final ILicenseHolder licenseHolder;

    public NotifyAboutSamlLicenseInconsistencyService(final NotificationTemplating notificationTemplating,
                                                      final ILicenseHolder licenseHolder) {
        super(notificationTemplating);
        this.licenseHolder = licenseHolder;
    }

    public void execute(final String toRecipient, final Set<String> bccRecipients) {
        final var templateHolder = new TemplateHolder();
        final License license = licenseHolder.getLicense();

        // Without a license nothing is queued; the error is only logged, and the caller gets no
        // signal.
        if (license == null) {
            log.error("No DRAVANIX.LICENSE found!");
            return;
        }

        URI baseUrlUri = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();
        String orderId = license.getOrderId();
        String customerId = license.getCustomerId();
        // The base URL is read here for the subject and again inside createTemplateData for the
        // body.
        queueNotificationForSending(
                createTemplateData(templateHolder,
                        orderId, customerId,
                        license.getEdition(),
                        license.getCustomerName(),
                        license.getCreationDate().toString(),
                        license.getCreatedBy()),

                toRecipient,
                bccRecipients,
                templateHolder.subject(customerId, baseUrlUri));
    }


    /**
     * Passes the base URL followed by the six license values to mainBody in parameter order; the
     * layout has a body only, with no button or details.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(final TemplateHolder templateHolder,
                                                                                                     final String licenseId, final String customerId, final String customerType,
                                                                                                     final String customerName,
                                                                                                     final String createdDate,
                                                                                                     final String createdBy) {
        final TextField title = templateHolder.mainTitle();
        final URI baseUrlUri = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();

        return templateHolder.possibleTemplateDataAlreadyChecked(title,
            MailtextTypeData.from(templateHolder.mainBody(baseUrlUri,
                licenseId, customerId, customerType, customerName, createdDate, createdBy)));
    }
}
