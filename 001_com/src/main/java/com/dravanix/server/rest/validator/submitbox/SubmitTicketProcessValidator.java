/*
 * Checks the body of a submit ticket request ({"submitTicketProcess": {...}}): the ticket process
 * must be given and name a valid e-mail address for the sender. Errors go to the fields
 * submitTicketProcess and submitTicketProcess.recipientEmail, so the REST answer is a 400 naming
 * them. The submit box, the message lengths and the sender account are checked by the submit
 * manager.
 */
package com.dravanix.server.rest.validator.submitbox;

import com.dravanix.dto.rest.SubmitTicketProcessREST;
import com.dravanix.dto.rest.wrapper.SubmitTicketProcessRESTWrapper;
import com.dravanix.util.ValidationUtil;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class SubmitTicketProcessValidator implements Validator {

    private static final String SUBMIT_TICKET_PROCESS_FIELD = "submitTicketProcess";

    @Override
    public boolean supports(Class<?> clazz) {
        return SubmitTicketProcessRESTWrapper.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        SubmitTicketProcessREST submitTicketProcess = ((SubmitTicketProcessRESTWrapper) target).getSubmitTicketProcess();
        if (submitTicketProcess == null) {
            errors.rejectValue(SUBMIT_TICKET_PROCESS_FIELD, "not.allowed.empty");
            return;
        }
        if (!ValidationUtil.isEmailValid(submitTicketProcess.getRecipientEmail())) {
            errors.rejectValue(SUBMIT_TICKET_PROCESS_FIELD + ".recipientEmail", "invalid");
        }
    }
}
