/*
 * A mail as the mail REST API takes it in: a new mail to register (subject, body, recipients,
 * security level, password, expiration and, for forms and submit boxes, the form it belongs to) or
 * an existing mail to update, named by its uuid.
 */
package com.dravanix.model.rest;

import java.util.List;

public interface DRAVANIXMail extends DRAVANIXObject {

    /**
     * Selects how a new mail is registered.
     */
    enum MailType {
        /**
         * A mail a sender writes to recipients of its own choosing.
         */
        MAIL,
        /**
         * A mail submitted through a SecuForm, to the form's recipients.
         */
        SECUFORM,
        /**
         * A mail submitted through a submit box, to the box's owner.
         */
        SUBMITBOX
    }

    MailType getType();

    String getSubject();

    String getBody();

    /**
     * The recipient addresses.
     */
    List<String> getBccRecipients();

    /**
     * Stored security level: 0, 10, 20 or 30.
     */
    int getSecurityLevel();

    /**
     * The password protecting the mail; null or empty for none.
     */
    String getPassword();

    /**
     * Milliseconds until the mail expires; null for the longest period allowed.
     */
    Long getExpirationPeriod();

    /**
     * The uuid of the SecuForm (or of the submit box's form) the mail is submitted through.
     */
    String getSecuFormIdentifier();

    /**
     * Addresses of the people who filled in a SecuForm.
     */
    List<String> getSubmitterEmails();
}
