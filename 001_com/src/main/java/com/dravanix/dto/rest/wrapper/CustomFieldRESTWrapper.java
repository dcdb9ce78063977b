/*
 * REST body holding one custom field of a SecuForm: {"customField": {...}}. The custom field API
 * takes a list of these and answers with them; a delete answers with an empty one.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.SecuFormCustomFieldREST;
import com.dravanix.model.rest.wrapper.DRAVANIXCustomFieldWrapper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomFieldRESTWrapper implements DRAVANIXCustomFieldWrapper {

    private SecuFormCustomFieldREST customField;
}
