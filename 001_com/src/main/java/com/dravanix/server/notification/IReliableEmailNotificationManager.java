/*
 * Contract of the manager that sends e-mail notifications reliably: each notification is stored
 * before sending and sending is retried until it goes out or the retries are used up. The
 * notification manager extends it with the names of the notification types.
 */
package com.dravanix.server.notification;

public interface IReliableEmailNotificationManager {
}
