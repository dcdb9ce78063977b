/*
 * Validates a REST body carrying one user: the user must be given, and is then checked by
 * DRAVANIXUserValidator, with its errors reported under "user".
 */
package com.dravanix.server.rest.validator.entity;

import com.dravanix.model.rest.DRAVANIXUser;
import com.dravanix.model.rest.wrapper.DRAVANIXUserWrapper;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
@RequiredArgsConstructor
public class DRAVANIXUserWrapperValidator implements Validator {

    /**
     * Filled through the constructor made by RequiredArgsConstructor; it runs the field checks
     * once the user is known to be there.
     */
    private final DRAVANIXUserValidator dravanixUserValidator;

    @Override
    public boolean supports(final Class<?> clazz) {
        return DRAVANIXUserWrapper.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors) {
        // The cast relies on supports, which limits this validator to DRAVANIXUserWrapper and its
        // subclasses.
        final DRAVANIXUser user = ((DRAVANIXUserWrapper) target).getUser();
        if (user == null) {
            errors.rejectValue("user", "not.allowed.empty");
            return;
        }
        // Pushing "user" puts the inner validator's field names under it, so its email error is
        // recorded as user.email.
        errors.pushNestedPath("user");
        try {
            // invokeValidator also checks that the inner validator supports the user's class and
            // throws IllegalArgumentException if not.
            ValidationUtils.invokeValidator(dravanixUserValidator, user, errors);
        } finally {
            // Popping in finally restores the path even when the inner validator throws, so later
            // errors on this Errors keep their own path.
            errors.popNestedPath();
        }
    }
}
