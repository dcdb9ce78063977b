/*
 * Why an AuthenticationFailedException denied a login; the entry point leaves it on the request
 * and the login audit maps it to a failure reason.
 */
package com.dravanix.server.security.domain.auth.infrastructure;

public enum AuthFailedType {
    IP_BLOCKED,
    OUTLOOK_BLOCKED,
    CLIENT_SUPERADMIN_BLOCKED,
    TFA_LOGIN_ACTIVE
}
