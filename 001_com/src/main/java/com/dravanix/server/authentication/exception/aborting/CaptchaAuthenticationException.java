/*
 * Ends a login whose principal has to solve a captcha but sent no answer or a wrong one. The
 * failure handler does not count it as a failed password, and the login audit records it as an
 * invalid captcha.
 */
package com.dravanix.server.authentication.exception.aborting;

public class CaptchaAuthenticationException extends LoginAbortingAuthenticationException {

    public CaptchaAuthenticationException(String message) {
        super(message);
    }
}
