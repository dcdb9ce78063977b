/*
 * REST body holding one recipient of a SecuForm: {"recipient": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.SecuFormRecipientREST;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RecipientRESTWrapper {

    private SecuFormRecipientREST recipient;
}
