/*
 * A custom field of a SecuForm as a REST request carries it: its uuid (none for a new field), the
 * type a new field is created as, and the select values of a selection field.
 */
package com.dravanix.model.rest;

import com.dravanix.dto.rest.SecuFormSelectValueREST;

import java.util.List;

public interface DRAVANIXSecuFormCustomfield extends DRAVANIXObject {

    String getType();

    List<SecuFormSelectValueREST> getSelectValues();
}
