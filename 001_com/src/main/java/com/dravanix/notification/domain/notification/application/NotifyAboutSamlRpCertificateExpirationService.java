/*
 * Warns a recipient, with blind copies, that the server's SAML RP certificate expires soon,
 * stating the days left and the localized expiry moment. execute uses a template holder for the
 * given language and stops with an error log when no license is installed. Otherwise it queues the
 * body from createTemplateData under a subject built from the customer id and base URL.
 * createTemplateData also logs the warning with the recipient address masked.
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
import com.dravanix.util.LogMaskingUtil;

import io.vavr.control.Either;

import java.net.URI;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class NotifyAboutSamlRpCertificateExpirationService extends BaseNotificationService {

  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_ABOUT_SAML_RP_CERTIFICATE_EXPIRATION;
  private final ILicenseHolder licenseHolder;

  public NotifyAboutSamlRpCertificateExpirationService(NotificationTemplating notificationTemplating,
                                                       ILicenseHolder licenseHolder) {
    super(notificationTemplating);
    this.licenseHolder = licenseHolder;
  }

  public void execute(final String toRecipient, final String language, final Set<String> bccRecipients,
                      final long daysUntilExpiration, final Date expirationDate) {
    final var templateHolder = new TemplateHolder(language);
    final License license = licenseHolder.getLicense();

    // A missing license aborts before any template data is built, so neither the mail nor the info
    // log happens.
    if (license == null) {
      log.error("No DRAVANIX.LICENSE found!");
      return;
    }

    URI baseUrlUri = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();
    String customerId = license.getCustomerId();
    queueNotificationForSending(
        createTemplateData(templateHolder, toRecipient, customerId, daysUntilExpiration, expirationDate),
        toRecipient,
        bccRecipients,
        templateHolder.subject(customerId, baseUrlUri));
  }

  /**
   * Takes the recipient again because mainBody uses it as a value in the text.
   */
  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
  createTemplateData(final TemplateHolder templateHolder, final String toRecipient, final String customerId,
                     final long daysUntilExpiration, final Date expirationDate) {
    final TextField title = templateHolder.mainTitle();
    final URI baseUrlUri = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();

    // Formats the expiry as a short localized date and time in the holder's locale, after
    // converting the Date to the JVM's default time zone, so the shown clock time depends on the
    // server's zone setting.
    String stringExpirationDate = (DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        .withLocale(templateHolder.getLanguage())
        .format(expirationDate.toInstant().atZone(ZoneId.systemDefault())));

    TextField body =
        templateHolder.mainBody(toRecipient, baseUrlUri, daysUntilExpiration, stringExpirationDate);

    // Only the recipient is masked, and the raw Date, not the formatted string, is what gets
    // logged.
    log.info("SAML RP certificate for base URL {} customer id {} is expiring in {} days on {}. Notifying {}",
        baseUrlUri, customerId, daysUntilExpiration, expirationDate, LogMaskingUtil.anonymizeEmail(toRecipient));

    return templateHolder.possibleTemplateDataAlreadyChecked(title,
        MailtextTypeData.from(body));
  }
}
