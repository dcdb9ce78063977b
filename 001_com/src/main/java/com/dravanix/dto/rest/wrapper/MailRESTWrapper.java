/*
 * REST body holding one mail: {"mail": {...}}, both as the request that registers or updates a
 * mail and as the answer that shows it. An answer for a mail that could not be created carries an
 * error instead: {"error": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.MailREST;
import com.dravanix.model.rest.wrapper.DRAVANIXMailWrapper;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MailRESTWrapper implements DRAVANIXMailWrapper {

    private MailREST mail;

    private ErrorREST error;

    public MailRESTWrapper(MailREST mail) {
        this.mail = mail;
    }
}
