/*
 * Validates the self sign-up form: a valid e-mail address and a username (the address when none is
 * typed) that no account has yet, a password that satisfies the password policy and is typed
 * twice alike, and the answer to the form's captcha. The sign-up may ask for more of the user's
 * fields (dravanix.signUp.additional.fields, among first and last name, description, phone,
 * company and position), which have to be filled in when dravanix.signUp.additional.fields.required
 * is set.
 */
package com.dravanix.webui.validation.signup;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.dto.UserDTO;
import com.dravanix.server.manager.captcha.CaptchaVerificationService;
import com.dravanix.service.ISecurityService;
import com.dravanix.util.ValidationUtil;
import com.dravanix.webui.form.SelfSignupFormBean;
import com.dravanix.webui.form.UserFormFields;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
@RequiredArgsConstructor
public class SelfSignUpValidator implements Validator {

    /**
     * The user fields the configuration may add to the form; any other configured name is ignored,
     * so the form never binds more of the account than these.
     */
    private static final List<String> ADDITIONAL_FIELDS = List.of(UserFormFields.FIRST_NAME, UserFormFields.LAST_NAME,
            UserFormFields.DESCRIPTION, UserFormFields.PHONE, UserFormFields.COMPANY, UserFormFields.POSITION);

    private final ISecurityService securityService;
    private final LoadConfigService loadConfigService;
    private final CaptchaVerificationService captchaVerificationService;
    /**
     * The request being validated (Spring hands in a proxy to the current request); the captcha
     * answer is checked against its session.
     */
    private final HttpServletRequest request;

    /**
     * The configured additional fields of the form, as user field names.
     */
    public List<String> getAllowedAdditionalFields() {
        return Arrays.stream(ArrayUtils.nullToEmpty(loadConfigService.loadValueStringArray("dravanix.signUp.additional.fields")))
                .map(StringUtils::trim)
                .filter(ADDITIONAL_FIELDS::contains)
                .toList();
    }

    @Override
    public boolean supports(final Class<?> clazz) {
        return SelfSignupFormBean.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors) {
        final SelfSignupFormBean form = (SelfSignupFormBean) target;
        final UserDTO user = form.getUser();

        final String email = user.getEmail();
        if (StringUtils.isBlank(email)) {
            errors.rejectValue(SelfSignupFormBean.userField(UserFormFields.EMAIL), "email.empty");
        } else if (!ValidationUtil.isEmailValid(email)) {
            errors.rejectValue(SelfSignupFormBean.userField(UserFormFields.EMAIL), "email.invalid");
        } else if (securityService.isEmailAddressAlreadyInUse(email)) {
            errors.rejectValue(SelfSignupFormBean.userField(UserFormFields.EMAIL), "email.inUse");
        } else if (securityService.isUsernameAlreadyInUse(user.getUsername())) {
            errors.rejectValue(SelfSignupFormBean.userField(UserFormFields.USERNAME), "username.inUse");
        }

        final String password = user.getNewPassword();
        if (StringUtils.isEmpty(password)) {
            errors.rejectValue(SelfSignupFormBean.userField(UserFormFields.NEW_PASSWORD), "password.empty");
        } else if (!password.equals(user.getNewPasswordRetyped())) {
            errors.rejectValue(SelfSignupFormBean.userField(UserFormFields.NEW_PASSWORD_RETYPED), "password.retyped.mismatch");
        } else if (!securityService.isPasswordValid(password)) {
            errors.rejectValue(SelfSignupFormBean.userField(UserFormFields.NEW_PASSWORD), "password.policy.not.satisfied");
        }

        if (loadConfigService.loadValueBooleanPrimitive("dravanix.signUp.additional.fields.required")) {
            for (String field : getAllowedAdditionalFields()) {
                final String path = SelfSignupFormBean.userField(field);
                if (StringUtils.isBlank((String) errors.getFieldValue(path))) {
                    errors.rejectValue(path, "field.required");
                }
            }
        }

        if (!captchaVerificationService.validateFormCaptcha(request, form.getKaptcha())) {
            errors.rejectValue(SelfSignupFormBean.KAPTCHA, "kaptcha.invalid");
        }
    }
}
