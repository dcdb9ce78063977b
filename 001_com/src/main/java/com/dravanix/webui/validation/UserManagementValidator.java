/*
 * Validates a user edited in the web UI, by an administrator (create or edit) or by users in their
 * own settings. The e-mail address must be given and valid, and a changed or new address or
 * username must not belong to another account. A new password must satisfy the password policy
 * and be typed twice alike; users who change their own password must also give the current one.
 */
package com.dravanix.webui.validation;

import com.dravanix.dto.UserDTO;
import com.dravanix.model.IUser;
import com.dravanix.server.service.FindUserByUuidService;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.ISecurityService;
import com.dravanix.util.ValidationUtil;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
@RequiredArgsConstructor
public class UserManagementValidator implements Validator {

    private final ISecurityService securityService;
    private final FindUserByUuidService findUserByUuidService;
    private final FindLoggedInUserService findLoggedInUserService;

    @Override
    public boolean supports(final Class<?> clazz) {
        return UserDTO.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors) {
        final UserDTO user = (UserDTO) target;
        final IUser stored = StringUtils.isEmpty(user.getUuid()) ? null : findUserByUuidService.findUserByUuid(user.getUuid());

        final String email = user.getEmail();
        if (StringUtils.isBlank(email)) {
            errors.rejectValue("email", "email.empty");
        } else if (!ValidationUtil.isEmailValid(email)) {
            errors.rejectValue("email", "email.invalid");
        } else if ((stored == null || !email.equals(stored.getEmail())) && securityService.isEmailAddressAlreadyInUse(email)) {
            errors.rejectValue("email", "email.inUse");
        }
        final String username = user.getUsername();
        if (StringUtils.isNotBlank(username) && (stored == null || !username.equals(stored.getUsername()))
                && securityService.isUsernameAlreadyInUse(username)) {
            errors.rejectValue("username", "username.inUse");
        }

        final String newPassword = user.getNewPassword();
        if (StringUtils.isEmpty(newPassword)) {
            return;
        }
        if (!newPassword.equals(user.getNewPasswordRetyped())) {
            errors.rejectValue("newPasswordRetyped", "password.retyped.mismatch");
        } else if (!securityService.isPasswordValid(newPassword)) {
            errors.rejectValue("newPassword", "password.policy.not.satisfied");
        }
        final IUser loggedInUser = findLoggedInUserService.findLoggedInUser();
        if (stored != null && loggedInUser != null && stored.getUuid().equals(loggedInUser.getUuid())
                && !securityService.checkValueMatchesCurrentPasswordOfUser(user.getCurrentPassword(), stored.getUuid())) {
            errors.rejectValue("currentPassword", "password.current.wrong");
        }
    }
}
