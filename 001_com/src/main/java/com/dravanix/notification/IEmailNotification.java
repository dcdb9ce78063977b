/*
 * An e-mail that the server sends reliably: it is kept until it went out, and sending is retried.
 */
package com.dravanix.notification;

public interface IEmailNotification {

    String getFromAddress();

    String getToAddress();
}
