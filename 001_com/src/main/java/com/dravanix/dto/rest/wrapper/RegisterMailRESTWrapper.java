/*
 * Request body with which an anonymous caller asks to download a mail:
 * {"registerMail": {"uuid": ..., "mail": ...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.RegisterMailREST;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class RegisterMailRESTWrapper {

    private RegisterMailREST registerMail;
}
