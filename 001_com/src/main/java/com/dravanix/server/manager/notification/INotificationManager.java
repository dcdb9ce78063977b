/*
 * Declares the notification manager's bean identifier and the string keys that name notification
 * types, on top of the reliable email notification contract it extends.
 */
package com.dravanix.server.manager.notification;

import com.dravanix.server.notification.IReliableEmailNotificationManager;

public interface INotificationManager extends IReliableEmailNotificationManager {

    String ID = "notificationManager";

    String NOTIFY_DOWNLOAD_COMMITTED = "DownloadCommitted";
    String NOTIFY_NEW_DELIVERY = "NewDelivery";
    String NOTIFY_SECUFORM_SUBMITTER = "SecuFormSubmitterConfirmation";
    String NOTIFY_DELIVERY_FAILURE = "DeliveryFailureNotification";

    String NOTIFY_TYPE_UNKNOWN = "UnknownType";

}
