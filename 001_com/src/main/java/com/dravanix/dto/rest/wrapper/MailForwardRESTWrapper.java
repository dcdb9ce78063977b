/*
 * Request body that forwards a mail to further recipients: {"command": {"recipients": [...]}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.MailForwardREST;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MailForwardRESTWrapper {

    private MailForwardREST command;
}
