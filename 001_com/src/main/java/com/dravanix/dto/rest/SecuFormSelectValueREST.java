/*
 * A value of a selection field of a SecuForm: the text offered, its position among the field's
 * values, and the recipients the value sends to.
 */
package com.dravanix.dto.rest;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SecuFormSelectValueREST {

    private String value;

    private int position;

    private Set<SecuFormRecipientREST> secuFormRecipients = new HashSet<>();
}
