/*
 * An anonymous caller's request to download a mail: the uuid of the delivery share and the
 * caller's e-mail address.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class RegisterMailREST {

    private String uuid;

    private String mail;
}
