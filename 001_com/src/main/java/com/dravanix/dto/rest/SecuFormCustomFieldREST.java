/*
 * A custom field of a SecuForm: its name and hint, its number and the process page it sits on,
 * and whether the sender must fill it in. The select values of selection fields are not part of
 * it, so copying a field through this class leaves them to the caller.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SecuFormCustomFieldREST {

    private String name;

    private String hint;

    private int numeration;

    private int processPagePosition;

    private boolean required;
}
