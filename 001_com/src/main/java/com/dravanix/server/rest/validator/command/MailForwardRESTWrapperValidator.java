/*
 * Checks the body of a request that forwards a mail ({"command": {"recipients": [...]}}): the
 * recipients must be given, at least one, and each must be a valid e-mail address. Errors go to
 * command.recipients and command.recipients[i], so the REST answer is a 400 naming them. A body
 * without command is left to the mail API, which refuses it.
 */
package com.dravanix.server.rest.validator.command;

import com.dravanix.dto.rest.MailForwardREST;
import com.dravanix.dto.rest.wrapper.MailForwardRESTWrapper;
import com.dravanix.util.ValidationUtil;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class MailForwardRESTWrapperValidator implements Validator {

    private static final String RECIPIENTS_FIELD = "command.recipients";

    @Override
    public boolean supports(final Class<?> clazz) {
        return MailForwardRESTWrapper.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors) {
        final MailForwardREST command = ((MailForwardRESTWrapper) target).getCommand();
        if (command == null) {
            return;
        }
        final List<String> recipients = command.getRecipients();
        if (recipients == null || recipients.isEmpty()) {
            errors.rejectValue(RECIPIENTS_FIELD, "not.allowed.empty");
            return;
        }
        for (int i = 0; i < recipients.size(); i++) {
            if (!ValidationUtil.isEmailValid(recipients.get(i))) {
                errors.rejectValue(RECIPIENTS_FIELD + "[" + i + "]", "invalid");
            }
        }
    }
}
