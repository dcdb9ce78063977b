/*
 * A REST body that carries one custom field of a SecuForm.
 */
package com.dravanix.model.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXSecuFormCustomfield;

public interface DRAVANIXCustomFieldWrapper {

    DRAVANIXSecuFormCustomfield getCustomField();
}
