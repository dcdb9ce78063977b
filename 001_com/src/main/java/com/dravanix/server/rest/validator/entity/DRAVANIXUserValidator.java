/*
 * Validates a user taken in by the REST API: its text fields must fit their columns (255
 * characters), and an initial password, when one is given, must satisfy the password policy.
 * Fields left out are not checked, so a request may change only some of them; the address
 * itself is checked where the account is created.
 */
package com.dravanix.server.rest.validator.entity;

import com.dravanix.model.rest.DRAVANIXUser;
import com.dravanix.server.manager.security.ISecurityManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class DRAVANIXUserValidator implements Validator {

    static final int MAX_LENGTH = 255;

    private final ISecurityManager securityManager;

    public DRAVANIXUserValidator(final @Qualifier("securityManager") ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    public boolean supports(final Class<?> clazz) {
        return DRAVANIXUser.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors) {
        final DRAVANIXUser user = (DRAVANIXUser) target;
        rejectIfTooLong(errors, "username", user.getUsername());
        rejectIfTooLong(errors, "email", user.getEmail());
        rejectIfTooLong(errors, "firstName", user.getFirstName());
        rejectIfTooLong(errors, "lastName", user.getLastName());
        rejectIfTooLong(errors, "phone", user.getPhone());
        rejectIfTooLong(errors, "company", user.getCompany());
        rejectIfTooLong(errors, "position", user.getPosition());
        rejectIfTooLong(errors, "language", user.getLanguage());
        rejectIfTooLong(errors, "signature", user.getSignature());
        if (user.getPassword() != null && !securityManager.isPasswordValid(user.getPassword())) {
            errors.rejectValue("password", "password.policy.not.satisfied");
        }
    }

    private static void rejectIfTooLong(final Errors errors, final String field, final String value) {
        if (StringUtils.length(value) > MAX_LENGTH) {
            errors.rejectValue(field, "too.long");
        }
    }
}
