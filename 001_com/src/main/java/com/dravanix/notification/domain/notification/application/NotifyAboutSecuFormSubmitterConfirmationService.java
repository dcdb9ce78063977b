/*
 * Sends the submitter of a SecuForm a confirmation mail in the form's default language. The mail
 * has the form's own submitter message as its body, details of date, form name and delivery uuid,
 * and a quote. notifyAboutSecuFormSubmitterConfirmation maps the share's security level to a
 * report scope, builds a template holder that tags its UTM content with that scope, and queues the
 * content from createTemplateData to the given recipient. The quote holds either the delivery
 * message or an encryption note, depending on the security level.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.info.IShareInfo;
import com.dravanix.model.IDelivery;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.DetailsMap;
import com.dravanix.notification.domain.template.model.MailtextDetailsmapQuoteTypeData;
import com.dravanix.notification.domain.template.model.Quote;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.notification.domain.template.model.TextFieldStronglyEscaped;
import com.dravanix.server.manager.share.CreateShareInfo;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.SecuFormShare;
import com.dravanix.server.util.ReportUtil;

import io.vavr.control.Either;

import java.util.TreeMap;

import lombok.AccessLevel;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

@SuppressWarnings({"PMD.TooManyMethods", "ConstantConditions"})
@Service
public class NotifyAboutSecuFormSubmitterConfirmationService extends BaseNotificationService {

  // Turns a share into share info; it is called twice per mail, once for the scope and once for
  // the created date.
  private final CreateShareInfo createShareInfo;
  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_SECUFORM_SUBMITTER;

  public NotifyAboutSecuFormSubmitterConfirmationService(final NotificationTemplating notificationTemplating,
                                                         final CreateShareInfo createShareInfo) {
    super(notificationTemplating);
    this.createShareInfo = createShareInfo;
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(final SecuFormShare share,
                                                                                                   final TemplateHolder templateHolder) {
    // Only the first delivery is read, so the share must have at least one, or get(0) throws.
    final var secuForm = (SecuForm) share.getSecuForm();
    final IShareInfo shareInfo = createShareInfo.createShareInfo(share);
    final TextField title = templateHolder.mainTitle();
    // The body is the form's configured submitter message, not a template text.
    final TextField mainBody = TextField.fromPlainText(secuForm.getSubmitterNotificationMessage());
    final var detailsMap =
        new TreeMap<TextField, TextField>();
    final DetailsMap details;
    detailsMap.put(
        templateHolder.generalMainBodyDetailsMapDate(),
        TextField.from(shareInfo.getCreatedDateStringRepresentation()));
    detailsMap.put(templateHolder.textField(TemplateMessageKey.SECUFORMNAME),
        TextField.fromPlainText(secuForm.getName()));
    detailsMap.put(templateHolder.generalMainBodyDetailsMapDeliveryUuid(),
        TextField.from(((IDelivery) share.getDeliveries().get(0)).getUuid()));
    details = DetailsMap.from(detailsMap);
    final Quote quote;
    // above level 20 the message body is not quoted, only a note that it is encrypted
    final var securityLevel = share.getSecurityLevel() > 20;
    // The boundary is exclusive: level 20 still quotes the delivery body, while 21 and up shows
    // the note.
    if (securityLevel) {
      quote = Quote.from(TextFieldStronglyEscaped.from(templateHolder.generalMainBodyEncrypted()));
    } else {
      quote = Quote.from(TextFieldStronglyEscaped.from(((IDelivery) share.getDeliveries().get(0)).getMessage()
          .getBody()));
    }

    return templateHolder.possibleTemplateDataAlreadyChecked(title,
        MailtextDetailsmapQuoteTypeData.from(mainBody, details, quote));
  }

  @NotNull
  TemplateHolder getTemplateHolder(final String language,
                                   final int securityLevel) {
    // An anonymous subclass appends the scope to the UTM content, e.g. scope 2 turns X into
    // X-level2.
    return new TemplateHolder(language) {
      @Override
      protected String utmContent() {
        return super.utmContent() + "-level" + securityLevel;
      }
    };
  }

  public void notifyAboutSecuFormSubmitterConfirmation(final SecuFormShare share, final String recipient) {
    // The scope comes from ReportUtil's conversion of the level, not the raw level, so the UTM tag
    // carries the scope.
    final int mailtextScope = ReportUtil.convertSecurityLevelToReportScope(createShareInfo.createShareInfo(share).getShare()
        .getSecurityLevel());
    final var secuForm = (SecuForm) share.getSecuForm();
    final String language = secuForm.getDefaultLanguage();
    final TemplateHolder templateHolder = getTemplateHolder(language, mailtextScope);
    queueNotificationForSending(
        createTemplateData(share, templateHolder), recipient, templateHolder.prefixedSubject());
  }
}
