/*
 * Options for sending a registered mail: whether the server leaves out its notification to the
 * recipients.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MailSendREST {

    private boolean suppressNotification;
}
