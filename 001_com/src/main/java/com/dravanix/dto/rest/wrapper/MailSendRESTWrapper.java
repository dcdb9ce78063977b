/*
 * Request body with the options for sending a mail: {"mailSend": {"suppressNotification": ...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.MailSendREST;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MailSendRESTWrapper {

    private MailSendREST mailSend;
}
