/*
 * A mail as the mail REST API hands it out and takes it in. The DTO assembler fills it from the
 * delivery share (dto-mappings.xml): uuid, subject and body of its message, the owner's address as
 * sender, state, security level, creation and expiration. The mail API adds what depends on the
 * caller: the visible recipients, the effective sender, the total size and the disclaimer flag.
 * A request to register a mail also gives its type, recipients, password and form; the password
 * is only read from requests, never written into an answer.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXMail;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MailREST implements DRAVANIXMail {

    private String uuid;

    private MailType type;

    private String subject;

    private String body;

    /**
     * The sender's address as the caller sees it.
     */
    private String from;

    /**
     * The recipients the caller may see: all of them for the owner, otherwise the caller alone.
     */
    private List<String> bccRecipients;

    /**
     * Every address the mail was sent to; empty unless inbox forwarding is allowed for the
     * caller.
     */
    private List<String> originalRecipients;

    /**
     * State of the share, or of the caller's delivery in the view of a single mail.
     */
    private int state;

    private int securityLevel;

    private Long createdDate;

    private Long expirationPeriod;

    private Long expirationDate;

    /**
     * Sum of the sizes of the mail's files in bytes.
     */
    private Long totalSize;

    private boolean disclaimerAcceptanceRequired;

    /**
     * The delivery the sender keeps of a sent mail.
     */
    private String ownerDeliveryUuid;

    private String secuFormIdentifier;

    private List<String> submitterEmails;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
}
