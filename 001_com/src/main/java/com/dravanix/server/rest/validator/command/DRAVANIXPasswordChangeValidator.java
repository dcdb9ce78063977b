/*
 * Validates the command with which an administrator sets a user's password: it must name the
 * user by uuid and give a password that satisfies the password policy.
 */
package com.dravanix.server.rest.validator.command;

import com.dravanix.dto.rest.wrapper.ChangePasswordRESTWrapper;
import com.dravanix.model.rest.DRAVANIXChangePassword;
import com.dravanix.server.manager.security.ISecurityManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class DRAVANIXPasswordChangeValidator implements Validator {

    private final ISecurityManager securityManager;

    /**
     * The security manager is picked by the bean name securityManager, so a second
     * ISecurityManager bean does not make the injection ambiguous.
     */
    public DRAVANIXPasswordChangeValidator(final @Qualifier("securityManager") ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    public boolean supports(final Class<?> clazz) {
        return ChangePasswordRESTWrapper.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors) {
        // The cast relies on supports, which limits this validator to ChangePasswordRESTWrapper
        // and its subclasses; a wrapper without command gets a single error, since the nested
        // checks would have nothing to read.
        final DRAVANIXChangePassword command = ((ChangePasswordRESTWrapper) target).getCommand();
        if (command == null) {
            errors.rejectValue("command", "not.allowed.empty");
            return;
        }
        // The uuid is checked with no return after it, so a missing uuid and a bad password are
        // reported together.
        if (StringUtils.isBlank(command.getUserUuid())) {
            errors.rejectValue("command.userUuid", "not.allowed.empty");
        }
        // The password only has to be non-empty, not non-blank: a password of spaces goes on to
        // the policy check.
        if (StringUtils.isEmpty(command.getPassword())) {
            errors.rejectValue("command.password", "not.allowed.empty");
        } else if (!securityManager.isPasswordValid(command.getPassword())) {
            errors.rejectValue("command.password", "password.policy.not.satisfied");
        }
    }
}
