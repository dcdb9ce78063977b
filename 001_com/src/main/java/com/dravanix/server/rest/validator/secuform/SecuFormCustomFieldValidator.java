/*
 * Checks the body of a SecuForm custom field request, a list of {"customField": {...}}: each entry
 * carries a field, a field without uuid has a type a field can be created as, and the select
 * values are present with recipients that each name one existing user or group (as the recipient
 * validator checks them). The target is the whole list, so errors are global errors of the list.
 */
package com.dravanix.server.rest.validator.secuform;

import com.dravanix.dto.rest.SecuFormCustomFieldREST;
import com.dravanix.dto.rest.SecuFormRecipientREST;
import com.dravanix.dto.rest.SecuFormSelectValueREST;
import com.dravanix.dto.rest.wrapper.CustomFieldRESTWrapper;
import com.dravanix.server.model.customfield.SecuFormCustomField;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
@RequiredArgsConstructor
public class SecuFormCustomFieldValidator implements Validator {

    private final SecuFormRecipientValidator secuFormRecipientValidator;

    /**
     * The request body is a list of custom field wrappers.
     */
    @Override
    public boolean supports(Class<?> clazz) {
        return List.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        for (Object entry : (List<?>) target) {
            if (!(entry instanceof CustomFieldRESTWrapper wrapper) || wrapper.getCustomField() == null) {
                errors.reject("customField.missing");
                continue;
            }
            validateCustomField(wrapper.getCustomField(), errors);
        }
    }

    private void validateCustomField(SecuFormCustomFieldREST customField, Errors errors) {
        if (customField.getUuid() == null && SecuFormCustomField.newByType(customField.getType()).isEmpty()) {
            errors.reject("customField.type.unknown");
        }
        if (customField.getSelectValues() == null) {
            errors.reject("customField.selectValues.missing");
            return;
        }
        for (SecuFormSelectValueREST selectValue : customField.getSelectValues()) {
            if (selectValue == null || selectValue.getSecuFormRecipients() == null) {
                errors.reject("customField.selectValue.invalid");
                continue;
            }
            for (SecuFormRecipientREST recipient : selectValue.getSecuFormRecipients()) {
                if (recipient == null || !secuFormRecipientValidator.namesOneExistingUserOrGroup(recipient)) {
                    errors.reject("customField.recipient.not.found");
                }
            }
        }
    }
}
