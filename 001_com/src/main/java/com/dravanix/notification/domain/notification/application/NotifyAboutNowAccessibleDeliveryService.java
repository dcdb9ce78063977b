/*
 * Tells a delivery's recipient that the delivery can now be accessed. The template holder is
 * chosen by the delivery's language, createTemplateData builds a title, a body naming recipient,
 * subject and sender, and a download button, and the result is queued for the recipient's address
 * with the prefixed subject.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.model.IDelivery;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutNowAccessibleDeliveryService extends BaseNotificationService{

    /**
     * Lombok generates a protected getter returning this type, and that type selects the templates
     * used here.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_NOW_ACCESSIBLE_DELIVERY;


    public NotifyAboutNowAccessibleDeliveryService(NotificationTemplating notificationTemplating
    ){
        super(notificationTemplating);
    }

    /**
     * The language comes from the delivery itself, not from a recipient account, and the mail goes
     * to the recipient's address.
     */
    public void notifyAboutNowAccessibleDelivery(IDelivery delivery){
        TemplateHolder templateHolder = getTemplateHolder(delivery.getLanguage());
        queueNotificationForSending(createTemplateData(delivery, templateHolder), delivery.getRecipient().getAddress(), templateHolder.prefixedSubject());
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            IDelivery delivery,
            TemplateHolder templateHolder
    ) {
        TextField mainHeader = templateHolder.mainTitle();
        // The link points at the delivery's download page: a delivery with UUID abc gives the path
        // /download/abc.
        var link = configManagerAdapter.createRelativeLink("/download/" + delivery.getUuid());
        TemplateButtonData templateButtonData = templateHolder.mainButton(link);
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainHeader,
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(
                                delivery.getRecipient().getName(),
                                delivery.getMessage().getSubject(),
                                delivery.getOriginatorOrSender().getName()
                        ),
                        templateButtonData
                )
        );
    }

}
