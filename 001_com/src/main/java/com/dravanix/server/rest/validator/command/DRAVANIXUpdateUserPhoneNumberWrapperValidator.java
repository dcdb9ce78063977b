/*
 * Validates the phone numbers a sender gives for recipients: the list must be given, and each
 * entry must name a recipient by uuid and give a valid phone number. Numbers are read as the SMS
 * codes are sent, with Germany as the region of numbers without a country code.
 */
package com.dravanix.server.rest.validator.command;

import com.dravanix.dto.rest.wrapper.UpdateUserPhoneNumberRESTWrapper;
import com.dravanix.model.rest.DRAVANIXUpdateUserPhoneNumberList;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class DRAVANIXUpdateUserPhoneNumberWrapperValidator implements Validator {

    /**
     * A number that starts with '+' and its own country code is read by that code, and this region
     * is not used for it.
     */
    private static final String DEFAULT_REGION = "DE";

    /**
     * getInstance returns the library's shared instance, so every validate call uses the same
     * parser.
     */
    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    @Override
    public boolean supports(final Class<?> clazz) {
        return UpdateUserPhoneNumberRESTWrapper.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors) {
        // The cast relies on supports, which limits this validator to
        // UpdateUserPhoneNumberRESTWrapper and its subclasses.
        final DRAVANIXUpdateUserPhoneNumberList command = ((UpdateUserPhoneNumberRESTWrapper) target).getCommand();
        if (command == null) {
            errors.rejectValue("command", "not.allowed.empty");
            return;
        }
        final List<? extends DRAVANIXUpdateUserPhoneNumberList.UserPhoneNumber> entries = command.getUserPhoneNumberList();
        // A null list stops here; an empty list passes with no error, as the loop below runs zero
        // times.
        if (entries == null) {
            errors.rejectValue("command.userPhoneNumberList", "not.allowed.empty");
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            // Errors name the entry by its index, e.g. the third entry's number is reported as
            // command.userPhoneNumberList[2].phoneNumber.
            final String path = "command.userPhoneNumberList[" + i + "]";
            final DRAVANIXUpdateUserPhoneNumberList.UserPhoneNumber entry = entries.get(i);
            // A null entry gets one error on the entry itself and its fields are not looked at.
            if (entry == null) {
                errors.rejectValue(path, "not.allowed.empty");
                continue;
            }
            // Uuid and number are checked independently, so one entry can give two errors.
            if (StringUtils.isBlank(entry.getUserUuid())) {
                errors.rejectValue(path + ".userUuid", "not.allowed.empty");
            }
            // A blank number gets not.allowed.empty, and only a non-blank one is parsed and can
            // get invalid.
            if (StringUtils.isBlank(entry.getPhoneNumber())) {
                errors.rejectValue(path + ".phoneNumber", "not.allowed.empty");
            } else if (!isValidPhoneNumber(entry.getPhoneNumber())) {
                errors.rejectValue(path + ".phoneNumber", "invalid");
            }
        }
    }

    private boolean isValidPhoneNumber(final String phoneNumber) {
        try {
            // isValidNumber checks the parsed number against the lengths and prefixes known for
            // its region, which is stricter than a length check alone; input that cannot be parsed
            // throws and counts as invalid.
            return phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phoneNumber, DEFAULT_REGION));
        } catch (NumberParseException e) {
            return false;
        }
    }
}
