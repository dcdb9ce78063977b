/*
 * The failure side of the authenticator-app results: a reason code and a text for the log.
 */
package com.dravanix.tfa.domain.app.model;

import lombok.Value;

@Value
public class AuthAppError {

    AuthAppErrorCode reason;
    String message;

    public static AuthAppError of(final AuthAppErrorCode reason, final String message) {
        return new AuthAppError(reason, message);
    }
}
