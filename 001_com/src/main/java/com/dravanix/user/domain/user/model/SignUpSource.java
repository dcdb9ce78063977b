/*
 * Where a user signed up: through the registration form, as the recipient of a delivery (with or
 * without the proof that the delivery's link was used), through a data room invitation or at the
 * first login through a SAML identity provider.
 */
package com.dravanix.user.domain.user.model;

public enum SignUpSource {

    /** Registered through the self-registration form. */
    SELF_REGISTRATION,

    /** Signed up as the recipient of a delivery, with the delivery's sign-up proof checked. */
    DELIVERY_SIGNUP,

    /** Signed up as the recipient of a delivery where no sign-up proof was required. */
    DELIVERY_SIGNUP_WITHOUT_PROOF,

    /** Signed up through the invitation to a data room. */
    DATAROOM_INVITE_SIGNUP,

    /** Signed up at the first login through a SAML identity provider. */
    SAML_SIGNUP
}
