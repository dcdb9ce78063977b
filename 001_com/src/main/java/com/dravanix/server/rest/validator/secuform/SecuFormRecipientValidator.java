/*
 * Checks the body of a SecuForm recipient request ({"recipient": {...}}): a recipient must be
 * given, and it must name either a user or a group, not both, that exists. Errors go to the field
 * recipient, so the REST answer is a 400 naming it.
 */
package com.dravanix.server.rest.validator.secuform;

import com.dravanix.dto.rest.SecuFormRecipientREST;
import com.dravanix.dto.rest.wrapper.RecipientRESTWrapper;
import com.dravanix.server.manager.secuform.ResolveSecuFormRecipientService;
import com.dravanix.server.model.SecuFormRecipient;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
@RequiredArgsConstructor
public class SecuFormRecipientValidator implements Validator {

    private static final String RECIPIENT_FIELD = "recipient";

    private final ResolveSecuFormRecipientService resolveSecuFormRecipient;

    @Override
    public boolean supports(Class<?> clazz) {
        return RecipientRESTWrapper.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        SecuFormRecipientREST recipient = ((RecipientRESTWrapper) target).getRecipient();
        if (recipient == null) {
            errors.rejectValue(RECIPIENT_FIELD, "NotNull");
        } else if (!namesOneExistingUserOrGroup(recipient)) {
            errors.rejectValue(RECIPIENT_FIELD, "recipient.not.found");
        }
    }

    /**
     * True when the recipient names a user or a group, not both, and that user or group exists;
     * the custom field validator asks this for the recipients of select values.
     */
    public boolean namesOneExistingUserOrGroup(SecuFormRecipientREST recipient) {
        if ((recipient.getUser() == null) == (recipient.getGroup() == null)) {
            return false;
        }
        SecuFormRecipient resolved = resolveSecuFormRecipient.resolveFresh(recipient);
        return resolved.getUser() != null || resolved.getGroup() != null;
    }
}
