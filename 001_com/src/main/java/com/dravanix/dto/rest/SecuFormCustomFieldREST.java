/*
 * A custom field of a SecuForm: its uuid and type, its name and hint, its number and the process
 * page it sits on, whether the sender must fill it in, and the select values of a selection field.
 * The type is the simple class name of the field (e.g. CustomFieldRecipients); a request without a
 * uuid creates a field of that type. Copying a field through this class copies neither uuid nor
 * type, and the select values it copies are left for the caller to replace.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXSecuFormCustomfield;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SecuFormCustomFieldREST implements DRAVANIXSecuFormCustomfield {

    private String uuid;

    private String type;

    private String name;

    private String hint;

    private int numeration;

    private int processPagePosition;

    private boolean required;

    private List<SecuFormSelectValueREST> selectValues = new ArrayList<>();
}
