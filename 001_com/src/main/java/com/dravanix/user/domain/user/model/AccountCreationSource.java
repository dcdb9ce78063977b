/*
 * How a user account came into being, recorded in the account-created audit event by name.
 */
package com.dravanix.user.domain.user.model;

public enum AccountCreationSource {

    /** Created at the first login of a directory (LDAP) user. */
    LDAP,

    /** Created at the first login through a SAML identity provider. */
    SAML,

    /** Provisioned by an identity provider through SCIM. */
    SCIM,

    /** Created as the recipient of a SecuMail. */
    SECUMAIL_RECIPIENT,

    /** Created on an invitation to a SecuRoom. */
    SECUROOM_INVITATION,

    /** Created for someone who submitted through a submit box. */
    SUBMIT_BOX_SUBMITTER
}
