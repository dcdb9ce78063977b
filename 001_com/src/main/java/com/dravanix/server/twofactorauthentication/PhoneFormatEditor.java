/*
 * Binds a phone number typed into a form in the form the SMS two-factor authentication sends to:
 * E.164, a plus sign, the country code and the digits, e.g. "0171 1234567" becomes +491711234567
 * (numbers without a leading plus are read as German, as in the SMS sending). An empty input
 * clears the number; input that is no valid phone number is refused, which the binder reports as
 * a type mismatch of the field.
 */
package com.dravanix.server.twofactorauthentication;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang3.StringUtils;

public class PhoneFormatEditor extends PropertyEditorSupport {

    private static final String DEFAULT_REGION = "DE";

    @Override
    public void setAsText(final String text) {
        if (StringUtils.isBlank(text)) {
            setValue("");
            return;
        }
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            final Phonenumber.PhoneNumber parsed = phoneNumberUtil.parse(text, DEFAULT_REGION);
            if (!phoneNumberUtil.isValidNumber(parsed)) {
                throw new IllegalArgumentException("Not a valid phone number");
            }
            setValue(phoneNumberUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164));
        } catch (NumberParseException e) {
            throw new IllegalArgumentException("Not a phone number", e);
        }
    }

    @Override
    public String getAsText() {
        return getValue() == null ? "" : getValue().toString();
    }
}
