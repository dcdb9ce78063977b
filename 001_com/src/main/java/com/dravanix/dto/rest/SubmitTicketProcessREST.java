/*
 * A submit ticket process as the REST API takes it in and hands it back. The request names the
 * sender's address and language, the message to the sender and, for anonymous requests, the submit
 * box; the answer to the box owner carries the uuid of the sender's authentication ticket, which
 * anonymous callers never get.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXSubmitTicketProcess;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitTicketProcessREST implements DRAVANIXSubmitTicketProcess {

    private String uuid;

    private String submitBoxUuid;

    private String recipientEmail;

    private String userLanguage;

    private String subject;

    private String body;

    /**
     * True when no account may be created for a sender who has none.
     */
    private boolean createUserSuppressed;

    private boolean sendNotification;
}
