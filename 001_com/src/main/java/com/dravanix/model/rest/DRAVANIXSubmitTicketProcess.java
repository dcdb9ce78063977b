/*
 * A request for a submit ticket as the REST API takes it: the submit box it is addressed to (for
 * anonymous requests), the sender's address and language, the message to the sender, and whether
 * a missing sender account may be created and the sender is to be notified.
 */
package com.dravanix.model.rest;

public interface DRAVANIXSubmitTicketProcess {

    String getSubmitBoxUuid();

    String getRecipientEmail();

    String getUserLanguage();

    String getSubject();

    String getBody();

    boolean isCreateUserSuppressed();

    boolean isSendNotification();
}
