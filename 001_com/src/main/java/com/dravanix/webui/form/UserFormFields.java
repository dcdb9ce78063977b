/*
 * Constant names of the user form fields. Passing one to SelfSignupFormBean.userField gives its
 * nested path, so EMAIL becomes "user.email".
 */
package com.dravanix.webui.form;

public final class UserFormFields {
    /**
     * The private constructor keeps this constant holder from ever being instantiated.
     */
    private UserFormFields() {
    }

    public static final String EMAIL = "email";

    public static final String USERNAME = "username";

    public static final String CURRENT_PASSWORD = "currentPassword";

    public static final String NEW_PASSWORD = "newPassword";

    public static final String NEW_PASSWORD_RETYPED = "newPasswordRetyped";

    public static final String LANGUAGE = "language";

    public static final String FIRST_NAME = "firstName";

    public static final String LAST_NAME = "lastName";

    public static final String DESCRIPTION = "description";

    public static final String PHONE = "phone";

    public static final String COMPANY = "company";

    public static final String POSITION = "position";

    public static final String SIGNATURE = "signature";
}
